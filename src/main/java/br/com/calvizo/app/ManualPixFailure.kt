/*
 * Exception carrying a manual Pix failure kind and a status code defaulting to zero.
 */
package br.com.calvizo.app

internal class ManualPixFailure(
  val kind: ManualPixFailureKind,
  val status: Int = 0
) : Exception()
