/*
 * Pickup, destination and stop count for one offer; all optional.
 */
package br.com.calvizo.app

data class OfferLocations(
    val pickup: String? = null,
    val destination: String? = null,
    val stops: Int? = null
)
