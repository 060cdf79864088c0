/*
 * Carries a verification's state, whether access was granted, and an optional expiry.
 */
package br.com.calvizo.app

data class PlayVerification(
    val state: String,
    val granted: Boolean,
    val expiresAt: String?,
)
