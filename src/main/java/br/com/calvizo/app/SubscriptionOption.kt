/*
 * A purchasable plan with its id, month count and price in cents.
 */
package br.com.calvizo.app

data class SubscriptionOption(val id: String, val months: Int, val amountCents: Int)
