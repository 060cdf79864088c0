/*
 * Holds one month's scheduled payment amount, which may be null.
 */
package br.com.calvizo.app

data class VehicleScheduledPayment(val month: String, val amount: Double?)
