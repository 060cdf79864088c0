/*
 * Plan definition; PlayBillingRules compares its basePlan and period with offer data.
 */
package br.com.calvizo.app

data class PlayPlan(
  val id: String,
  val basePlan: String,
  val months: Int,
  val period: String,
)
