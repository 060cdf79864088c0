/*
 * Holds one financial record for a period, with optional timestamps, amounts and refund links, and
 * derives from its status whether it counts as completed or accepted.
 */
package br.com.calvizo.app

/**
 * Most fields are nullable, so a record can exist before its offer, acceptance or completion data
 * are known; refundOriginal nests another detail so a refund can carry the record it reverses, and
 * refundedAmount defaults to zero rather than null.
 */
data class FinancialPeriodDetail(
    val identity: String,
    val offerId: String?,
    val decisionId: String?,
    val packageName: String?,
    val status: FinancialPeriodStatus,
    val source: FinancialRecordSource,
    val offeredAt: Long?,
    val acceptedAt: Long?,
    val completedAt: Long?,
    val lastDecisionAt: Long?,
    val acceptedDateInferredFromCompletion: Boolean,
    val fare: Double?,
    val km: Double?,
    val minutes: Double?,
    val perKm: Double?,
    val perHour: Double?,
    val perMinute: Double?,
    val costPerKmRecorded: Double?,
    val recordedCost: Double?,
    val recordedNet: Double?,
    val grade: String?,
    val manualEntry: Boolean?,
    val platformConfirmed: Boolean?,
    val conflictingChoice: Boolean = false,
    val driverConfirmed: Boolean? = null,
    val previousChoice: String? = null,
    val correctedAt: Long? = null,
    val lifecycleState: String? = null,
    val lifecycleAt: Long? = null,
    val receiptPhase: PrivateTripPaymentPhaseR354? = null,
    val tripIdentity: String? = null,
    val countAsRide: Boolean = true,
    val receivedRideAmount: Double? = null,
    val adjustmentKind: String? = null,
    val originalIdentity: String? = null,
    val originalReceivedAmount: Double? = null,
    val refundedAmount: Double = 0.0,
    val netReceivedAmount: Double? = null,
    val refundOriginal: FinancialPeriodDetail? = null,
    val replenishesRefund: Boolean = false
) {
    /**
     * Only COMPLETED makes this true; accepted below also admits ACCEPTED_PENDING, so a COMPLETED
     * ride with no adjustmentKind and a non-private package yields both true.
     */
    val completed: Boolean get() = status == FinancialPeriodStatus.COMPLETED
    // An adjustment/refund or a private-driver entry is never counted as an accepted ride.
    val accepted: Boolean get() = adjustmentKind == null && packageName != "drivemax.private" && (status == FinancialPeriodStatus.ACCEPTED_PENDING || completed)
}
