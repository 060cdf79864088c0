/*
 * Remembers which purchase id a given owner picked from the history.
 */
package br.com.calvizo.app

data class PlayPurchaseHistorySelection(
  val owner: String,
  val id: String,
)
