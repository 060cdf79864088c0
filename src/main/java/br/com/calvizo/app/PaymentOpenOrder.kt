/*
 * Holds one payment order as the server reports it, with amounts in integer cents and timestamps
 * as raw strings that PaymentQueuePolicy parses later.
 */
package br.com.calvizo.app

data class PaymentOpenOrder(
    val id: String,
    val plan: String,
    val provider: String,
    val environment: String,
    val status: String,
    val url: String,
    val amountCents: Long,
    val createdAt: String = "",
    val paidCents: Long = 0L,
    val refundedCents: Long = 0L,
    val accessStatus: String = "",
    val endsAt: String = "",
    val checkoutMode: String = "",
    val checkoutId: String = ""
)
