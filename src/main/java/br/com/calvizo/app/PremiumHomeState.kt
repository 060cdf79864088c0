/*
 * Summarizes premium status for the home screen: active flag, days left and lifetime.
 */
package br.com.calvizo.app

internal data class PremiumHomeState(
    val active: Boolean,
    val daysRemaining: Long? = null,
    val lifetime: Boolean = false,
)
