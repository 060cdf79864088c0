/*
 * Holds an immutable trip quote: identity and revision, planned distance, time and amount, string
 * fields, optional schedule and per-unit costs, plus confirmed and deleted flags.
 */
package br.com.calvizo.app

/**
 * As a data class, equality and hashing compare all fifteen properties, including the fields map.
 */
data class PrivateTripQuote(
    val id: String,
    val revision: Int,
    val mode: String,
    val createdAt: Long,
    val fields: Map<String, String>,
    val title: String,
    val customer: String,
    val plannedKm: Double,
    val plannedMinutes: Double,
    val plannedAmount: Double,
    val scheduledAt: Long? = null,
    val confirmed: Boolean = false,
    val deleted: Boolean = false,
    val costPerKm: Double? = null,
    val costPerHour: Double? = null,
)
