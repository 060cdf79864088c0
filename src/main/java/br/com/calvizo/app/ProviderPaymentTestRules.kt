/*
 * Decides when sandbox payment testing applies, both for configuring it and for opening a
 * checkout.
 */
package br.com.calvizo.app

object ProviderPaymentTestRules {
    fun configured(environment: String, mode: String, configured: Any?, administrator: Boolean): Boolean {
        // Any? is compared to true, so null or the string "true" fail.
        return administrator && environment == "sandbox" && mode == "direct_v1" && configured == true
    }

    fun canOpen(checkout: PaymentCheckout): Boolean {
        return checkout.environment == "sandbox" && DirectCheckoutRules.canOpen(checkout)
    }
}
