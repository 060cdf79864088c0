/*
 * A vehicle's odometer span, with its measurement time and an optional zone.
 */
package br.com.calvizo.app

import java.math.BigDecimal

data class ZonesDistanceR363(
    val id: String, val vehicleId: String, val odometerFrom: BigDecimal, val odometerUntil: BigDecimal,
    val measuredAt: Long, val zoneId: String? = null
)
