/*
 * Immutable record of a confirmed private trip and its result.
 */
package br.com.calvizo.app

data class PrivateTripReceipt(
    val id: String,
    val confirmedAt: Long,
    val result: PrivateTripResult
)
