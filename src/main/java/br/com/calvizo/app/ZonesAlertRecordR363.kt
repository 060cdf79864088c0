/*
 * One logged alert, tying a zone and context key to a timestamp.
 */
package br.com.calvizo.app

data class ZonesAlertRecordR363(
    val id: String,
    val zoneId: String,
    val contextKey: String,
    val at: Long,
)
