/*
 * Holds referral and trial limits and CPF validation. normalizedCpf returns the 11 digits only for
 * a bare or punctuated well-formed value, not made of one repeated digit, whose two check digits
 * match.
 */
package br.com.calvizo.app

import java.io.IOException

internal object AccountIdentityRules {
    const val referralDays = 30
    const val trialDays = 30
    const val maxReferralRewards = 12
    /**
     * 30 × 12 = 360 days.
     */
    const val maxReferralDays = referralDays * maxReferralRewards

    @Throws(IOException::class)
    fun normalizedCpf(value: String): String? {
        val text = value.trim()
        if (!text.matches(Regex("[0-9]{11}|[0-9]{3}\\.[0-9]{3}\\.[0-9]{3}-[0-9]{2}"))) return null
        val digits = text.filter { it.isDigit() }
        if (digits.toSet().size == 1) return null
        // CPF check digit (mod 11) over the first `limit` digits
        fun check(limit: Int): Int {
            // Weights run from limit+1 down to 2. Example: a weighted sum of 100 gives 1000 % 11 =
            // 10, which maps to 0.
            val remainder = (0 until limit).sumOf { (digits[it] - '0') * (limit + 1 - it) } * 10 % 11
            return if (remainder == 10) 0 else remainder
        }

        return digits.takeIf {
            check(9) == digits[9] - '0' && check(10) == digits[10] - '0'
        }
    }
}
