/*
 * Shows the renewal reminder only for commercial, renewal-eligible premium access whose deadline
 * lies strictly after elapsed and within seven days.
 */
package br.com.calvizo.app

internal object RenewalReminderRules {
    const val HEADLINE = "VOCÊ É NOSSO CLIENTE ESPECIAL, RENOVE SEU PLANO OU INDIQUE UM AMIGO E GANHE MAIS 30 DIAS"
    const val EN_HEADLINE = "YOU ARE OUR SPECIAL CUSTOMER. RENEW YOUR PLAN OR REFER A FRIEND AND EARN ANOTHER 30 DAYS"
    const val SEVEN_DAYS_MS = 7L * 24L * 60L * 60L * 1_000L

    fun visible(access: AccessPolicy, elapsed: Long): Boolean {
        if (!access.allows("premium", elapsed)) return false
        if (!access.renewalEligible || access.premiumSource != "commercial") return false
        val deadline = access.premiumDeadline ?: return false
        if (access.premiumExpiresAt == null || deadline <= elapsed) return false
        // For example, a deadline 3 days ahead gives 259,200,000 ms, which is at most 604,800,000,
        // so the reminder shows.
        return deadline - elapsed <= SEVEN_DAYS_MS
    }
}
