/*
 * Immutable record of one feedback entry of a given kind for a zone at a timestamp.
 */
package br.com.calvizo.app

data class ZonesFeedbackR363(
    val id: String,
    val zoneId: String,
    val kind: ZonesFeedbackKindR363,
    val at: Long,
    val contextKey: String? = null,
)
