/*
 * Pairs a plan with its display price, micro price, currency and offer token.
 */
package br.com.calvizo.app

data class PlayOffer(
  val plan: PlayPlan,
  val price: String,
  val priceMicros: Long,
  val currency: String,
  val offerToken: String,
)
