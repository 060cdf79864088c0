/*
 * Bundles the id, plan and owner that identify one checkout request.
 */
package br.com.calvizo.app

data class PaymentCheckoutRequest(val id: String, val plan: String, val owner: String)
