/*
 * Holds one offer's fare, distances, times, addresses and passenger details; record copies it from
 * the observed offer and derives the semantic key from it.
 */
package br.com.calvizo.app

data class OfferCaptureContent(
    val fare: Double,
    val pickupKm: Double,
    val pickupMin: Double,
    val rideKm: Double,
    val rideMin: Double,
    val pickupAddress: String?,
    val destinationAddress: String?,
    val paymentMethod: String? = null,
    val passengerRating: Double? = null,
    val passengerTrips: Int? = null,
    val stops: Int? = null
)
