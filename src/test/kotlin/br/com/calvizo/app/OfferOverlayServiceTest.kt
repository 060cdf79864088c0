/*
 * Starts OfferOverlayService under Robolectric for a driver signed up through BackendStandIn. The
 * setup grants overlay permission, turns the floating hub on, sets criteria of 1.8 per km and 50
 * per hour, and opens a workday. handOver records an offer and publishes its token as the reader
 * does, and the service started afterwards shows a card for it. The tests check the grade colour,
 * metrics, hold time, red flash, dragging with the saved position, and the hub's menu and summary
 * panel. Time moves only by idling the main looper.
 */
package br.com.calvizo.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotNull
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import br.com.calvizo.backend.BackendStandIn
import java.time.Duration
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class OfferOverlayServiceTest {
    private val backend = BackendStandIn.start()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("drivemax", Context.MODE_PRIVATE)
    /**
     * A getter, so each use takes the main looper's shadow afresh.
     */
    private val main get() = shadowOf(Looper.getMainLooper())
    private lateinit var owner: String

    @Before
    fun signedInWithCriteriaAndTheHubOn() {
        val auth = signUpAndIn(backend, "hub@exemplo.example", SecureSessionStore(app))
        // The owner id comes from accessOf once EffectiveAccessRuntime reports a nonzero
        // validUntil.
        owner = accessOf(app, auth) { EffectiveAccessRuntime.current().validUntil != 0L }
        ShadowSettings.setCanDrawOverlays(true)
        DriveMaxFloatingHubSettings.setEnabled(app, true)
        // minKm and minHour are the thresholds the grades in the tests are measured against.
        prefs.edit().putFloat("minKm", 1.8f).putFloat("minHour", 50f).putBoolean("auto_read_enabled", true)
            .putBoolean("auto_visible", true).commit()
        // An open workday to act on.
        WorkdayStore(prefs, owner).openOperation(null, LocalDate.now().toString(), 1000.0, System.currentTimeMillis())
    }

    @After
    fun stop() {
        // ShadowChoreographer.setPaused is static, and poorOfferShowsTheRedSignal pauses it, so it
        // is unpaused after every test.
        ShadowChoreographer.setPaused(false)
        backend.stop()
    }

    /** What the reader does with an evaluated offer: records it in the offer history and publishes its token. */
    private fun handOver(token: Long, offer: ExtractedOffer) {
        val now = System.currentTimeMillis()
        // The test requires ensureObserved to return true before it publishes the token.
        assertTrue(OfferDecisionHistory.ensureObserved(prefs, "com.ubercab.driver", token, offer, now, owner))
        // The service started afterwards finds this package and token in preferences.
        prefs.edit().putString("auto_provider_package", "com.ubercab.driver").putLong("auto_offer_token", token)
            .putLong("auto_seen_at", now).commit()
    }

    /**
     * Starts the service with flags 0 and start id 1, then idles so the card exists before the
     * test inspects it.
     */
    private fun start(): OfferOverlayService =
        Robolectric.buildService(OfferOverlayService::class.java).create().startCommand(0, 1).get()
            .also { main.idle() }

    private fun described(card: View) = views(card).mapNotNull { it.contentDescription?.toString() }

    /**
     * The colour band is the card's last child, and the test reads the colour of its
     * GradientDrawable.
     */
    private fun band(card: View) = (card as ViewGroup).getChildAt(card.childCount - 1).background as GradientDrawable

    @Test
    fun goodOfferShowsTheGreenSignalWithItsMetricsAndLeavesAfterTheHold() {
        // 30 for 10 km in 20 min: 3.00/km and 90/h, above 1.8/km and 50/h.
        handOver(11, ExtractedOffer(fare = 30.0, pickupKm = 1.0, pickupMin = 4.0, rideKm = 9.0, rideMin = 16.0))
        val service = start()
        val card = service.overlay!!
        assertTrue(described(card).contains("Semáforo: BOA"))
        // On the light original card the band takes the dark shade of the grade's colour.
        assertEquals(0xFF006C3D.toInt(), band(card).color?.defaultColor)
        // 3,00 is 30 over 10 km in the comma-decimal form the card shows.
        assertTrue(views(card).any { it is android.widget.TextView && it.text.toString().contains("3,00") })
        assertTrue(OverlayRuntime.windowVisible)

        // The reader stops seeing the offer: the card stays for the hold (8.5 s from its display), then goes.
        main.idleFor(Duration.ofSeconds(7))
        // At 7 s the 8.5 s hold has not yet ended, so the card is still present; by 9 s it is
        // gone.
        assertNotNull(service.overlay)
        main.idleFor(Duration.ofSeconds(2))
        assertNull(service.overlay)
        assertTrue(!OverlayRuntime.windowVisible)
    }

    @Test
    fun poorOfferShowsTheRedSignal() {
        // 8 for 10 km in 30 min: 0.80/km, below 80 % of 1.8/km.
        prefs.edit().putBoolean("flash_red", true).commit()
        // Animation frames follow the clock, so the flash can be seen halfway.
        ShadowChoreographer.setPaused(true)
        // The flash_red preference and the paused Choreographer set above let the flash be sampled
        // at a known time.
        handOver(12, ExtractedOffer(fare = 8.0, pickupKm = 2.0, pickupMin = 8.0, rideKm = 8.0, rideMin = 22.0))
        val card = start().overlay!!
        assertTrue(described(card).contains("Semáforo: RUIM"))
        assertEquals(0xFFB40F2A.toInt(), band(card).color?.defaultColor)
        val bandView = (card as ViewGroup).getChildAt(card.childCount - 1)
        // Nine 50 ms steps put the clock 450 ms into the flash, where the band's alpha is expected
        // below 0.5.
        repeat(9) { main.idleFor(Duration.ofMillis(50)) }
        assertTrue(bandView.alpha < 0.5f)
        // Two seconds later the flash has ended, and alpha must be back at 1.
        main.idleFor(Duration.ofSeconds(2))
        assertEquals(1f, bandView.alpha)
    }

    @Test
    fun draggingTheCardMovesItAndSavesThePosition() {
        handOver(13, ExtractedOffer(fare = 30.0, pickupKm = 1.0, pickupMin = 4.0, rideKm = 9.0, rideMin = 16.0))
        val service = start()
        val card = service.overlay!!
        val down = SystemClock.uptimeMillis()
        // Every event shares the down time, which makes them one gesture.
        fun touch(action: Int, x: Float, y: Float, at: Long) =
            card.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 100f, 100f, down)
        val start = service.params!!.x to service.params!!.y
        // The move is 30 px right and 60 px down, made 600 ms after the press.
        touch(MotionEvent.ACTION_MOVE, 130f, 160f, down + 600)
        touch(MotionEvent.ACTION_UP, 130f, 160f, down + 700)
        main.idle()
        // The card spans the narrow test screen, so only the vertical move stays after the clamp.
        assertEquals(start.second + 60, service.params!!.y)
        // The saved y equals the moved y, and the saved x equals whatever x the clamp kept.
        assertEquals(start.second + 60, prefs.getInt("overlay_drag_y", -1))
        assertEquals(service.params!!.x, prefs.getInt("overlay_drag_x", -1))
    }

    /**
     * Robolectric's ShadowWindowManagerImpl lists the views added through the window manager, such
     * as the hub and its menus.
     */
    private fun windows(): List<View> =
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Collects the TextView texts of every window by walking each view tree.
     */
    private fun texts() = windows().flatMap(::views).filterIsInstance<TextView>().map { it.text.toString() }

    private fun startHub(): View {
        // The FLOATING_HUB action makes the service show the hub. single fails unless exactly one
        // DriveMaxFloatingBrandView was added.
        Robolectric.buildService(OfferOverlayService::class.java).create()
            .withIntent(android.content.Intent(app, OfferOverlayService::class.java).setAction(OfferOverlayService.FLOATING_HUB))
            .startCommand(0, 1)
        main.idle()
        return windows().single { it is DriveMaxFloatingBrandView }
    }

    /**
     * Holds ACTION_DOWN for holdMs of looper time before ACTION_UP, then idles 400 ms so whatever
     * the press opens is drawn. In these tests, 20 ms opens the menu and 900 ms opens the summary
     * panel.
     */
    private fun press(icon: View, holdMs: Long) {
        val down = SystemClock.uptimeMillis()
        icon.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        main.idleFor(Duration.ofMillis(holdMs))
        icon.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10f, 10f, 0))
        main.idleFor(Duration.ofMillis(400))
    }

    @Test
    fun tappingTheIconOpensTheMenuAndPauseWorkdayPausesIt() {
        press(startHub(), 20)
        assertTrue(texts().containsAll(listOf("Pausar turno", "Encerrar turno", "Abrir DriveMax")))

        // performClick runs the TextView's click listener directly.
        windows().flatMap(::views).filterIsInstance<TextView>().single { it.text == "Pausar turno" }.performClick()
        main.idle()
        // unfinished returns the open workday, which must now be marked paused.
        assertTrue(WorkdayStore(prefs, owner).unfinished()!!.paused)
        // The menu entry is gone once the action has run.
        assertTrue(texts().none { it == "Pausar turno" })
    }

    @Test
    fun theSummaryPanelShowsTodaysTotalsFromTheStores() {
        val now = System.currentTimeMillis()
        listOf(30.0, 22.0).forEachIndexed { index, fare ->
            val result = TripCalculator.evaluate(TripInput(fare, 0.0, 10.0, 0.0, 20.0), DriverCriteria())!!
            // Two evaluated rides of 10 km and 20 min are saved for this owner with today's time,
            // giving the panel its count of 2.
            TripAccountingStore.save(prefs, owner, TripAccountingRules.Entry("ride-$index", result, true, now, "com.ubercab.driver"))
        }
        // An offer from a second provider package, observed half a second later, supplies the
        // 18,50 the panel must show.
        assertTrue(OfferDecisionHistory.ensureObserved(prefs, "com.app99.driver", 77, ExtractedOffer(18.5, 1.0, 3.0, 6.0, 12.0), now + 500, owner))

        press(startHub(), 900)
        val shown = texts()
        assertTrue(shown.toString(), shown.contains("Corridas concluídas: 2"))
        assertTrue(shown.toString(), shown.any { it.contains("18,50") })
    }
}
