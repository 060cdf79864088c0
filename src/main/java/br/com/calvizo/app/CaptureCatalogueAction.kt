/*
 * Groups a catalogue action with its owner, rows, hashes and permission check.
 */
package br.com.calvizo.app

data class CaptureCatalogueAction(
    val kind: String,
    val owner: String,
    val rows: List<OfferCaptureRecord>,
    val hashes: Map<String, String>,
    val allowed: () -> Boolean,
)
