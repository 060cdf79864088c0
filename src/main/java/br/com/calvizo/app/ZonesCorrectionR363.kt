/*
 * Records a timestamped zone correction for one service, with a default target kind.
 */
package br.com.calvizo.app

data class ZonesCorrectionR363(
    val serviceId: String,
    val zoneId: String?,
    val correctedAt: Long,
    val targetKind: String = "service"
)
