/*
 * Holds the distances, times and costs of one private trip, with return values optional and tolls
 * and extras defaulting to zero.
 */
package br.com.calvizo.app

/**
 * As a data class, equals, hashCode and copy cover all nine constructor properties.
 */
data class PrivateTripInput(
    val rideKm: Double,
    val pickupKm: Double,
    val emptyReturn: Boolean,
    val outwardMinutes: Double,
    val waitingMinutes: Double,
    val returnMinutes: Double? = null,
    val tolls: Double = 0.0,
    val extras: Double = 0.0,
    val returnKm: Double? = null,
)
