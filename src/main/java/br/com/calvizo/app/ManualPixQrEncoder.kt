/*
 * Single-method interface, usable as a lambda, turning a BR Code into a bitmap of a given size, or
 * null.
 */
package br.com.calvizo.app

import android.graphics.Bitmap

fun interface ManualPixQrEncoder {
  fun encode(brCode: String, sizePx: Int): Bitmap?
}
