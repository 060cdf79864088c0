/*
 * Screen state that defaults to no context, no offers, not busy and empty messages.
 */
package br.com.calvizo.app

data class PlayBillingScreenState(
  val context: PlayCheckoutContext? = null,
  val offers: List<PlayOffer> = emptyList(),
  val busy: Boolean = false,
  val notice: String = "",
  val error: String = "",
)
