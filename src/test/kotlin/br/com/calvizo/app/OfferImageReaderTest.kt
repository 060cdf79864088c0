/*
 * Draws three offer lines into a bitmap, saves it as a PNG temp file and passes its file URI to
 * OfferImageReader.extract, whose callback delivers an OfferParseResult. The result arrives later,
 * so the test sleeps and idles the main looper for up to 60 s. It then expects a Ready offer with
 * fare 18.5, pickup 2.1 km in 5 min, and ride 8.4 km in 15 min.
 */
package br.com.calvizo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode makes Canvas rasterise the text, so the OCR has real pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OfferImageReaderTest {
    @Test
    fun anOfferDrawnInAPictureIsReadThroughTheOcr() {
        val image = Bitmap.createBitmap(1000, 420, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val paint = Paint().apply { color = Color.BLACK; textSize = 44f; isAntiAlias = true }
        listOf("R$ 18,50", "5 min e 2,1 km para o embarque", "15 min e 8,4 km para o desembarque")
            .forEachIndexed { index, line -> Canvas(image).drawText(line, 40f, 100f + index * 110f, paint) }
        val file = File.createTempFile("offer", ".png").apply { outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        var result: OfferParseResult? = null
        OfferImageReader.extract(RuntimeEnvironment.getApplication(), Uri.fromFile(file)) { result = it }
        val deadline = System.currentTimeMillis() + 60_000
        // The loop stops on a result or at the deadline. With no result, the cast below fails on
        // null.
        while (result == null && System.currentTimeMillis() < deadline) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        val offer = (result as OfferParseResult.Ready).offer
        assertEquals(listOf(18.5, 2.1, 5.0, 8.4, 15.0), listOf(offer.fare, offer.pickupKm, offer.pickupMin, offer.rideKm, offer.rideMin))
    }
}
