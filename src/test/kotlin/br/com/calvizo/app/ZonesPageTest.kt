/*
 * Covers the zones feature in two tests. The first gives consent, publishes a fresh foreground
 * location and connects the reader. It then feeds the reader two offer cards as window-content
 * changes. It polls the zones store until both offers are counted, checks the single zone's
 * totals, and checks the panel text. The second signs the driver in through signedInDriver instead
 * of signInPaidDriver and grants fine location. Starting tracking from a visible activity must
 * then return false and start no service.
 */
package br.com.calvizo.app

import android.Manifest
import android.content.Context
import android.location.Location
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import br.com.calvizo.backend.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZonesPageTest {
    private val backend = BackendStandIn.start()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("drivemax", Context.MODE_PRIVATE)

    @After
    fun stop() = backend.stop()

    @Test
    fun offersReadInAZoneAreTotalledThereAndShownOnTheZonesPage() {
        val owner = signInPaidDriver(backend, app, "zonas@exemplo.example")
        assertTrue(ZonesStoreR346.setConsent(prefs, owner, true) { true })
        // elapsedRealtimeNanos is set to now so the fix is current.
        ZonesLocationR346.publishForeground(prefs, owner, Location("gps").apply {
            latitude = -23.5505; longitude = -46.6333; accuracy = 10f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }) { true }
        // commit writes synchronously, so both reading flags are saved before the reader connects.
        prefs.edit().putBoolean("auto_read_enabled", true).putBoolean("auto_read_consent", true).commit()
        val reader = connectedReader()
        listOf("R$ 18,50\n5 min (2,1 km) de distância\nViagem de 15 min (8,4 km)", "R$ 30,00\n4 min (1,5 km) de distância\nViagem de 25 min (10,5 km)")
            .forEach { card ->
                shadowOf(reader).setRootInActiveWindow(AccessibilityNodeInfo.obtain().apply { packageName = "com.ubercab.driver"; text = "UberX\n$card\nAceitar" })
                reader.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
            }
        val deadline = System.currentTimeMillis() + 10_000
        // The reader's work finishes apart from this thread, so the test polls every 20 ms for up
        // to 10 s until the counts add up to 2.
        while (ZonesStoreR346.snapshot(prefs, owner, { true }).zones.sumOf { it.count } < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // single() fails if the offers landed in more than one zone or in none.
        val zone = ZonesStoreR346.snapshot(prefs, owner, { true }).zones.single()
        assertEquals(2, zone.count)
        // 48.5 is 18,50 + 30,00. 22.5 km adds both cards' pickup and trip distances: 2.1 + 8.4 +
        // 1.5 + 10.5.
        assertEquals(48.5 / 22.5, zone.offeredPerKm, 1e-9)

        val page = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        page.setContent { ZonesPanelR346(prefs, owner, {}, { true }) }
        assertTrue(screenTexts(page).contains("2 ofertas observadas · até 24 horas"))
    }

    @Test
    fun trackingStartsNoServiceForADriverWithoutTheGpsRight() {
        // accessOf gets a condition that holds once EffectiveAccessRuntime has a user id. Its
        // result is used as the owner.
        val owner = accessOf(app, signedInDriver(backend, app, "rastreio@exemplo.example")) { EffectiveAccessRuntime.current().userId != null }
        assertTrue(ZonesStoreR346.setConsent(prefs, owner, true) { true })
        assertTrue(ZonesStoreR346.setTrackingConsent(prefs, owner, true) { true })
        // Granting the permission means the refusal below cannot come from a missing Android
        // location permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        prefs.edit().putBoolean("auto_read_enabled", true).putBoolean("auto_read_consent", true).commit()
        connectedReader()
        // Precondition: the reader is bound before tracking is tried.
        assertTrue(ReaderRuntime.bound)

        // The service would stop at once without its notification, so it is not started at all.
        val page = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        assertFalse(ZonesTrackingServiceR360.startFromVisible(page, owner))
        // Null means no service intent was sent at all.
        assertNull(shadowOf(app).nextStartedService)
    }
}
