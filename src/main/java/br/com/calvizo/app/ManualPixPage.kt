/*
 * One page of manual Pix quotes with a continuation flag and an offset.
 */
package br.com.calvizo.app

data class ManualPixPage(
  val orders: List<ManualPixQuote>,
  val hasMore: Boolean,
  val offset: Int
)
