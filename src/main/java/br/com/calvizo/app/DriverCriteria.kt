/*
 * Holds the driver's per-km and hourly minimums and per-km cost.
 */
package br.com.calvizo.app

data class DriverCriteria(val minKm: Double = 1.8, val minHour: Double = 50.0, val costPerKm: Double = 0.68, val costConfigured: Boolean = true)
