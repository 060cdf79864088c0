/*
 * Lists the outcomes of starting a payment: create a new order, resume or complete an existing
 * one, or block with a message.
 */
package br.com.calvizo.app

sealed interface PaymentStartChoice {
    data object Create : PaymentStartChoice
    data class Resume(val order: PaymentOpenOrder) : PaymentStartChoice
    data class Completed(val order: PaymentOpenOrder) : PaymentStartChoice
    data class Blocked(val message: String) : PaymentStartChoice
}
