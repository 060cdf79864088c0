/*
 * Treats a payment as confirmed only when it is PAID in production.
 */
package br.com.calvizo.app

object PaymentPresentationRules {

    fun confirmed(status: String, environment: String): Boolean =
        environment == "production" && status == "PAID"
}
