/*
 * Holds the result of a catalogue load, with flags for partial, failed and finance-failed
 * outcomes.
 */
package br.com.calvizo.app

data class CaptureCatalogueLoad(
    val owner: String?,
    val rows: List<OfferCaptureRecord> = emptyList(),
    val hashes: Map<String, String> = emptyMap(),
    val counted: Set<String> = emptySet(),
    val partial: Boolean = false,
    val failed: Boolean = false,
    val financeFailed: Boolean = false,
)
