/*
 * Raw trip figures: fare plus pickup and ride distances and minutes.
 */
package br.com.calvizo.app

data class TripInput(
    val fare: Double,
    val pickupKm: Double,
    val rideKm: Double,
    val pickupMin: Double,
    val rideMin: Double,
)
