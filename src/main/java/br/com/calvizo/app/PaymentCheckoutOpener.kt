/*
 * open suspends and receives a checkout along with a caller-supplied canLaunch check.
 */
package br.com.calvizo.app

interface PaymentCheckoutOpener {
    suspend fun open(checkout: PaymentCheckout, canLaunch: () -> Boolean)
}
