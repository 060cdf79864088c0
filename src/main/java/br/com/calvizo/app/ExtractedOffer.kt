/*
 * Carries one ride offer as an immutable value with generated equality and copy.
 */
package br.com.calvizo.app

/**
 * Only the five numeric trip values are required; every other field defaults to null.
 */
data class ExtractedOffer(
    val fare: Double,
    val pickupKm: Double,
    val pickupMin: Double,
    val rideKm: Double,
    val rideMin: Double,
    val warning: String? = null,
    val passengerRating: Double? = null,
    val paymentMethod: String? = null,
    val passengerTrips: Int? = null,
    val pickupAddress: String? = null,
    val destinationAddress: String? = null,
    val stops: Int? = null,
    val sourceLabel: String? = null,
    val grade: String? = null,
)
