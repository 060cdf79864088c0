/*
 * Alert settings in which every Boolean flag defaults to true and maximumTrips defaults to 5.
 */
package br.com.calvizo.app

data class RefinedAlerts(
    val enabled: Boolean = true,
    val beginner: Boolean = true,
    val maximumTrips: Int = 5,
    val stops: Boolean = true,
    val pickup: Boolean = true,
    val limits: Boolean = true,
    val places: Boolean = true
)
