/*
 * Describes a completed ride; revenue, cost and km may be null, and by default it is confirmed,
 * cost-estimated and counts as one ride.
 */
package br.com.calvizo.app

import java.math.BigDecimal

data class ZonesCompletedRideR363(
    val id: String,
    val provider: String,
    val serviceAt: Long,
    val netRevenueCents: Long?,
    val costCents: Long?,
    val km: BigDecimal?,
    val zoneId: String? = null,
    val confirmed: Boolean = true,
    val source: String = "",
    val costEstimated: Boolean = true,
    val rideCount: Int = 1
)
