package br.com.calvizo.app

data class SubscriptionCoverage(
    val active: Boolean,
    val checkedAt: Long,
    val validUntil: Long,
    val expiresAt: Long?,
    val deadline: Long?,
    // Whether the server recorded the invitation made at sign-up.
    val inviteRegistered: Boolean = false,
    // The newest 30-day voucher for the invite that brought this
    // person in. Null when none was returned by the server.
    val reward: ReferralReward? = null,
    // The open-ended courtesy granted server-side, carrying no
    // finite date.
    val lifetime: Boolean = false,
) {
    // The coverage only counts while the elapsed clock stays inside
    // the window in which it was checked.
    fun current(elapsed: Long): Boolean =
        active && elapsed >= checkedAt && elapsed < validUntil

    // A valid lifetime courtesy: finite expiry is absent by
    // design, not unknown, so silence about a date is never read
    // as the cycle ending.
    fun lifetimeAt(elapsed: Long): Boolean =
        lifetime && expiresAt == null && deadline == null &&
            current(elapsed)

    // Whole days left until the deadline, rounded up.
    fun daysLeft(elapsed: Long): Long? = if (current(elapsed) &&
        !lifetimeAt(elapsed)
    ) {
        // A null deadline gives null, and a deadline already passed is clamped so it reads 0 days
        // rather than a negative count.
        deadline?.let { rawMillis ->
            val millis = (rawMillis - elapsed).coerceAtLeast(0)
            // Rounds up to whole days: 1 ms left gives 1, exactly 86,400,000 ms gives 1, and
            // 86,400,001 ms gives 2.
            millis / 86_400_000L + if (millis % 86_400_000L == 0L) 0L else 1L
        }
    } else {
        // Outside the checked window, or under a lifetime courtesy, no day count is shown.
        null
    }
}
