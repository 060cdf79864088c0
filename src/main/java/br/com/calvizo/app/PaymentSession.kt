/*
 * Holds a session's owner string and whether it has administrator rights, which is false by
 * default.
 */
package br.com.calvizo.app

data class PaymentSession(
    val owner: String,
    val administrator: Boolean = false
)
