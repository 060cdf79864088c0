/*
 * Pairs an owner with the payment id they chose to view.
 */
package br.com.calvizo.app

data class PaymentDetailSelection(val owner: String, val id: String)
