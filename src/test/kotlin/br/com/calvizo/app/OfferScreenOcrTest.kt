/*
 * Checks that a driver app's offer card is read both from a screenshot and from window text.
 * OfferScreenOcr.read gets a rendered card and must return its fare, pickup and ride figures. The
 * accessibility service is then fed three cards through its window text and through screenshots it
 * recognizes itself, and the learned format must gain one content key per card and turn active on
 * the third. OCR finishes off the test thread, so both tests poll against a 60 s wall-clock
 * deadline and idle the Robolectric main looper each round so that posted callbacks get delivered.
 */
package br.com.calvizo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import br.com.calvizo.backend.BackendStandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Canvas.drawText put real glyph pixels into the bitmaps, which the OCR
 * needs in order to read anything.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OfferScreenOcrTest {
    @Test
    fun aDriverAppScreenshotIsReadThroughTheOcr() {
        // A white bitmap with black 52 px anti-aliased text gives strong contrast. Lines sit 200
        // px apart from baseline 200, so the fifth one lands at 1000, well inside the 1400 px
        // height.
        val screen = Bitmap.createBitmap(1080, 1400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val paint = Paint().apply { color = Color.BLACK; textSize = 52f; isAntiAlias = true }
        listOf("UberX", "R$ 18,50", "5 min (2,1 km)", "15 min (8,4 km)", "Aceitar")
            .forEachIndexed { index, line -> Canvas(screen).drawText(line, 60f, 200f + index * 200f, paint) }
        var result: OfferParseResult? = null
        // Only the parse result is kept and the other five callback arguments are ignored. The
        // loop below waits until it arrives.
        OfferScreenOcr.read(screen, "com.ubercab.driver", true) { parsed, _, _, _, _, _ -> result = parsed }
        val deadline = System.currentTimeMillis() + 60_000
        // The loop checks every 50 ms and idles the main looper each time. If 60 s pass with no
        // result, result stays null and the cast below fails the test.
        while (result == null && System.currentTimeMillis() < deadline) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        val offer = (result as OfferParseResult.Ready).offer
        // The expected values trace back to the drawn lines. "R$ 18,50" gives 18.5 with a comma
        // decimal mark, the first "5 min (2,1 km)" gives the pickup leg and "15 min (8,4 km)"
        // gives the ride.
        assertEquals(listOf(18.5, 2.1, 5.0, 8.4, 15.0), listOf(offer.fare, offer.pickupKm, offer.pickupMin, offer.rideKm, offer.rideMin))
    }

    @Test
    fun threeCardsReadBesideTheWindowTextAndAgreeingWithItMakeTheirFormatActive() {
        val app = RuntimeEnvironment.getApplication()
        // Assertions inside the loop can throw, so the backend is stopped in the finally block.
        val backend = BackendStandIn.start()
        try {
            // The returned user id keys the learned format profile that is loaded after each card.
            val owner = signInPaidDriver(backend, app, "formatos@exemplo.example")
            // commit writes the consent flags synchronously, so they are stored before the reader
            // is connected.
            app.getSharedPreferences("drivemax", Context.MODE_PRIVATE).edit().putBoolean("auto_read_enabled", true)
                .putBoolean("auto_read_consent", true).putBoolean("auto_ocr_consent", true).commit()
            val reader = connectedReader()
            // leases is a private field reached by reflection. This lets the test take an OCR
            // lease itself and wait until none is outstanding.
            val leases = OfferAccessibilityService::class.java.getDeclaredField("leases").apply { isAccessible = true }.get(reader) as OcrJobLeases
            val paint = Paint().apply { color = Color.BLACK; textSize = 52f; isAntiAlias = true }
            // Three cards the window text gives, each read from two screenshots (the confirmation) that agree with it.
            for ((count, fare) in listOf("18,50", "21,30", "26,90").withIndex()) {
                // The root node holds the whole card as one text with the same fare as the
                // screenshot, so the window-text reading and the OCR reading agree.
                shadowOf(reader).setRootInActiveWindow(AccessibilityNodeInfo.obtain().apply {
                    packageName = "com.ubercab.driver"
                    text = "UberX\nR$ $fare\n5 min (2,1 km) de distância\nViagem de 15 min (8,4 km)\nAceitar"
                })
                // The content-changed event makes the reader inspect the window set just above.
                reader.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
                val screen = Bitmap.createBitmap(1080, 1400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
                listOf("UberX", "R$ $fare", "5 min (2,1 km)", "15 min (8,4 km)", "Aceitar")
                    .forEachIndexed { index, line -> Canvas(screen).drawText(line, 60f, 200f + index * 100f, paint) }
                // Each card is recognized twice from the same screenshot, with 200 ms of looper
                // time advanced before each run.
                repeat(2) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                    // The !! fails the test if no lease is granted at the current uptime.
                    val lease = leases.acquire(SystemClock.elapsedRealtime())!!
                    reader.recognized(screen, "com.ubercab.driver", -1, false, lease, SystemClock.elapsedRealtime())
                    val deadline = System.currentTimeMillis() + 60_000
                    // The OCR job is treated as done once the lease count drops back to zero.
                    while (leases.outstanding > 0 && System.currentTimeMillis() < deadline) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
                }
                // single() requires exactly one learned profile, so all three cards must fall into
                // the same format.
                val profile = OfferFormatLearningStoreR345.load(app.getSharedPreferences("drivemax", Context.MODE_PRIVATE), owner) { true }.single()
                // After card number count+1, the profile must hold that many keys. Its active flag
                // reads false, false and then true.
                assertEquals(count + 1, profile.contentKeys.size)
                assertEquals(count == 2, profile.active)
            }
        } finally {
            // Stopping the backend here runs even when an assertion above fails.
            backend.stop()
        }
    }
}
