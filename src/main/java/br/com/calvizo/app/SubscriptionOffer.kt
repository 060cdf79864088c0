package br.com.calvizo.app

object SubscriptionOffer {
    const val trialDays = 30

    // Every referral is worth exactly one month, with a bounded
    // total number of rewards.
    const val referralDays = 30
    /**
     * This equals maxReferralRewards × referralDays (12 × 30), so these three values must change
     * together.
     */
    const val maxReferralDays = 360
    const val maxReferralRewards = 12

    /**
     * Prices are in cents, and each is 790 per month times the months: 6 × 790 = 4740 and 12 × 790
     * = 9480.
     */
    val premiumOptions = listOf(
        SubscriptionOption("premium_monthly", 1, 790),
        SubscriptionOption("premium_semiannual", 6, 4740),
        SubscriptionOption("premium_annual", 12, 9480),
    )

    val basicFeatures = setOf(
        PlanFeature.AUTOMATIC_READER,
        PlanFeature.SIGNAL,
        PlanFeature.CRITERIA,
        PlanFeature.DRAG,
        PlanFeature.DECISION_HISTORY,
        PlanFeature.DAILY_TOTALS,
    )

    /**
     * Basic features always pass, and other features need premiumUntil strictly after serverNow,
     * with null meaning no premium.
     */
    fun permits(
        feature: PlanFeature,
        premiumUntil: Long?,
        serverNow: Long,
    ): Boolean =
        feature in basicFeatures ||
            (premiumUntil != null && premiumUntil > serverNow)

    // How many referral rewards a person may still earn.
    fun remainingRewards(credited: Int): Int =
        (maxReferralRewards - credited.coerceAtLeast(0))
            .coerceAtLeast(0)
}
