/*
 * Purchase fields read by PlayBillingRules.maySubmit; accountId may be null.
 */
package br.com.calvizo.app

data class PlayPurchase(
  val token: String,
  val products: List<String>,
  val purchased: Boolean,
  val pending: Boolean,
  val accountId: String?,
)
