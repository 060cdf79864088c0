/*
 * Pairs a trip result with the time it was accepted.
 */
package br.com.calvizo.app

data class AcceptedRide(
    val ride: TripResult,
    val acceptedAt: Long,
)
