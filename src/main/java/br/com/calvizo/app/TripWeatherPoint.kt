/*
 * Immutable value holding a time, a temperature and a symbol string.
 */
package br.com.calvizo.app

data class TripWeatherPoint(val at: Long, val temperature: Double, val symbol: String)
