/*
 * Opening a checkout or resuming an order succeeds if either the hosted or the direct rules accept
 * it.
 */
package br.com.calvizo.app

object PaymentBrowserCheckoutRules {
    fun canOpen(checkout: PaymentCheckout): Boolean =
        HostedCheckoutRules.canOpen(checkout) || DirectCheckoutRules.canOpen(checkout)

    fun canResume(order: PaymentOpenOrder): Boolean =
        HostedCheckoutRules.canResume(order) || DirectCheckoutRules.canResume(order)
}
