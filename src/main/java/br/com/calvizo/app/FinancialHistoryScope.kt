/*
 * Holds the timestamps touched by removed records and a flag for removals with no date.
 */
package br.com.calvizo.app

data class FinancialHistoryScope(
    val affectedTimestamps: Set<Long> = emptySet(),
    val unknownDates: Boolean = false,
)
