package br.com.calvizo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OfferScreenOcrTest {
    @Test
    fun aDriverAppScreenshotIsReadThroughTheOcr() {
        val screen = Bitmap.createBitmap(1080, 1400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val paint = Paint().apply { color = Color.BLACK; textSize = 52f; isAntiAlias = true }
        listOf("UberX", "R$ 18,50", "5 min (2,1 km)", "15 min (8,4 km)", "Aceitar")
            .forEachIndexed { index, line -> Canvas(screen).drawText(line, 60f, 200f + index * 200f, paint) }
        var result: OfferParseResult? = null
        OfferScreenOcr.read(screen, "com.ubercab.driver", true) { parsed, _, _, _ -> result = parsed }
        val deadline = System.currentTimeMillis() + 60_000
        while (result == null && System.currentTimeMillis() < deadline) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        val offer = (result as OfferParseResult.Ready).offer
        assertEquals(listOf(18.5, 2.1, 5.0, 8.4, 15.0), listOf(offer.fare, offer.pickupKm, offer.pickupMin, offer.rideKm, offer.rideMin))
    }
}
