/*
 * Exception that carries an order's id, status and environment to its catcher.
 */
package br.com.calvizo.app

class PaymentCheckoutClosed(
    val orderId: String,
    val orderStatus: String,
    val environment: String
) : Exception()
