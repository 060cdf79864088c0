/*
 * Decides whether premium is lifetime and how many days remain, rounded up.
 */
package br.com.calvizo.app

internal object PremiumRemainingRules {
    fun lifetime(access: AccessPolicy, elapsed: Long): Boolean =
        access.premiumLifetime &&
            access.premiumSource == "admin" &&
            access.premiumExpiresAt == null &&
            access.premiumDeadline == null &&
            access.allows("premium", elapsed)

    fun days(access: AccessPolicy, elapsed: Long): Long? {
        if (lifetime(access, elapsed)) return null
        if (!access.allows("premium", elapsed) || access.premiumExpiresAt == null) return null
        val end = access.premiumDeadline ?: return null
        if (end <= elapsed) return null
        val diff = end - elapsed
        // Partial days round up: 36 hours left gives 1 + 1 = 2, and exactly 48 hours gives 2.
        return (diff / (24 * 60 * 60 * 1000L)) + if (diff % (24 * 60 * 60 * 1000L) == 0L) 0 else 1
    }
}
