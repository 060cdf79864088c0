/*
 * Holds whether manual Pix is enabled and supported; supported defaults to true.
 */
package br.com.calvizo.app

data class ManualPixConfiguration(
  val enabled: Boolean,
  val supported: Boolean = true
)
