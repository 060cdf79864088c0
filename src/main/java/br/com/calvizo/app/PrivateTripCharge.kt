/*
 * Holds one priced private trip: distance, rate, each amount, the suggested and final totals, and
 * an override flag.
 */
package br.com.calvizo.app

data class PrivateTripCharge(
    val km: Double,
    val rate: Double,
    val distanceAmount: Double,
    val tolls: Double,
    val extras: Double,
    val suggested: Double,
    val finalAmount: Double,
    val adjusted: Boolean
)
