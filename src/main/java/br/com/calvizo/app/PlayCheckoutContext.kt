/*
 * Checkout data for an account; by default the other-benefit end date is null and the benefit is
 * inactive.
 */
package br.com.calvizo.app

data class PlayCheckoutContext(
  val owner: String,
  val accountId: String,
  val enabled: Boolean,
  val legalAccepted: Boolean,
  val serverTime: Long,
  val plans: List<PlayPlan>,
  val otherBenefitEndsAt: String? = null,
  val otherBenefitActive: Boolean = false,
)
