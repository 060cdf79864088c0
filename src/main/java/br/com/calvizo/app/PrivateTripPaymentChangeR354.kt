/*
 * Pairs a payment result with an optional trip entry, which defaults to null.
 */
package br.com.calvizo.app

data class PrivateTripPaymentChangeR354(
    val result: PrivateTripPaymentResultR354,
    val entry: PrivateTripEntry? = null,
)
