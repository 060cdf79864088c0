/*
 * Holds one manual Pix payment quote with its beneficiary, amounts in cents and status, as an
 * immutable data class.
 */
package br.com.calvizo.app

/**
 * Unless passed, netCents is amountCents only for status "APPROVED": 5000 approved gives 5000,
 * pending gives 0. The default ignores refundedCents and correctedCents.
 */
data class ManualPixQuote(val quoteId:String, val accountKey:String, val plan:String, val months:Int, val amountCents:Long, val currency:String, val status:String, val txid:String, val expiresAt:String, val serverTime:String, val hidden:Boolean, val beneficiary:ManualPixBeneficiary, val refundedCents:Long = 0, val correctedCents:Long = 0, val netCents:Long = if (status == "APPROVED") amountCents else 0)
