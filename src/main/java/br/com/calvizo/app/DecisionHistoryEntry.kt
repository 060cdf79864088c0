/*
 * Holds one recorded decision with its fare, distance, time, rate and cost figures, plus
 * correction and lifecycle fields; getters derive its timestamp and whether its cost figures are
 * complete.
 */
package br.com.calvizo.app

/**
 * When omitted, rawChoice and lifecycleState default to the given choice.
 */
data class DecisionHistoryEntry(
    val id: String,
    val choice: String,
    val packageName: String,
    val decidedAt: Long?,
    val eventAt: Long?,
    val fare: Double?,
    val km: Double?,
    val minutes: Double?,
    val perKm: Double?,
    val perHour: Double?,
    val grade: String,
    val costConfigured: Boolean?,
    val costPerKmUsed: Double?,
    val estimatedCost: Double?,
    val estimatedBalance: Double?,
    val platformConfirmed: Boolean,
    val snapshotHash: String? = null,
    val accountingId: String? = null,
    val driverConfirmed: Boolean = false,
    val previousChoice: String? = null,
    val correctedAt: Long? = null,
    val rawChoice: String = choice,
    val lifecycleState: String = choice,
    val lifecycleAt: Long? = null
) {
    /**
     * Uses eventAt, falling back to decidedAt; null only when both are null.
     */
    val dateTimestamp: Long?
        get() = eventAt ?: decidedAt
    /**
     * Uses the same fallback as dateTimestamp, so the two always return the same value.
     */
    val retentionUpperBound: Long?
        get() = eventAt ?: decidedAt
    /**
     * A null costConfigured counts as false; all three cost figures must also be non-null.
     */
    val hasCostSnapshot: Boolean
        get() = costConfigured == true && costPerKmUsed != null && estimatedCost != null && estimatedBalance != null
}
