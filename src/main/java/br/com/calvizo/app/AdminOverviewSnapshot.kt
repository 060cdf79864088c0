/*
 * Holds overview figures, where null marks a missing or rejected value.
 */
package br.com.calvizo.app

data class AdminOverviewSnapshot(
    val activeCustomers: Long? = null,
    val premiumCustomers: Long? = null,
    val netBeforeFees: Long? = null,
    val payingCustomers: Long? = null
)
