/*
 * Checks that a Pix BR Code is well formed, encodes it with ZXing into a square QR matrix, and
 * stores the modules row by row in a BooleanArray. The encoded matrix already includes a
 * four-module quiet zone. argbPixels then turns the matrix into an opaque black-on-white ARGB
 * buffer of a requested square size. Instances can only be created through encode, so every matrix
 * has passed the same checks.
 */
package br.com.calvizo.app

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

internal class ManualPixQrMatrix private constructor(
  val side: Int,
  private val modules: BooleanArray
) {
  /**
   * Reads module (x, y) at index y * side + x, matching the layout filled in encode.
   */
  fun isDark(x: Int, y: Int): Boolean {
    require(x in 0 until side && y in 0 until side) { "Invalid QR coordinate" }
    return modules[y * side + x]
  }

  fun argbPixels(sizePx: Int): IntArray {
    // An integral scale per module keeps modules crisp; the leftover space is centered.
    require(sizePx in side..2048) { "Invalid QR image size" }
    // For example, side 29 and sizePx 300 give scale 10 and margin (300 - 290) / 2 = 5, so the
    // modules cover pixels 5 through 294.
    val scale = sizePx / side
    val margin = (sizePx - side * scale) / 2
    return IntArray(sizePx * sizePx) { 0xFFFFFFFF.toInt() }.also { pixels ->
      for (y in 0 until side) {
        for (x in 0 until side) {
          if (!isDark(x, y)) continue
          val startX = margin + x * scale
          val startY = margin + y * scale
          for (row in startY until startY + scale) {
            pixels.fill(0xFF000000.toInt(), row * sizePx + startX, row * sizePx + startX + scale)
          }
        }
      }
    }
  }

  companion object {
    /**
     * Quiet zone width in modules, passed to ZXing as the MARGIN hint.
     */
    const val QUIET_ZONE_MODULES: Int = 4

    @Throws(WriterException::class)
    fun encode(brCode: String): ManualPixQrMatrix {
      // Only printable ASCII BR Codes with a valid CRC are rendered.
      require(
        brCode.length in 16..512 &&
          brCode.all { it.code in 0x20..0x7e }
      ) { "Invalid BR Code for QR" }
      // The code must start with "000201", its last eight characters must begin with "6304", and
      // crc16 over everything before the final four characters must equal those four.
      require(
        brCode.startsWith("000201") &&
          brCode.takeLast(8).startsWith("6304") &&
          ManualPixRules.crc16(brCode.dropLast(4)) == brCode.takeLast(4)
      ) { "Invalid BR Code checksum" }

      val hints = mapOf(
        EncodeHintType.CHARACTER_SET to "UTF-8",
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.MARGIN to Companion.QUIET_ZONE_MODULES
      )
      // The quiet zone is part of the encoded matrix itself.
      val encoded = QRCodeWriter().encode(brCode, BarcodeFormat.QR_CODE, 0, 0, hints)
      val side = encoded.width
      require(encoded.height == side && side in 21..185) { "Invalid QR matrix dimensions" }
      // Index i maps to x = i % side and y = i / side, the same row-major order isDark reads.
      return ManualPixQrMatrix(side, BooleanArray(side * side) { index ->
        encoded.get(index % side, index / side)
      })
    }
  }
}
