/*
 * Signs in a paid driver through BackendStandIn, grants zone consent and fine-location permission,
 * and gives Robolectric's LocationManager a GPS fix. It then opens GpsActivity and taps the
 * location control in its dialog. The test expects ZonesLocationR346 to hold the cell that
 * ZonesRulesR346 computes for the same coordinates, and the panel to report the fix's 10 m
 * accuracy. Consent, permission and the fix are all set before the activity is built.
 */
package br.com.calvizo.app

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import br.com.calvizo.backend.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GpsLocationTest {
    /**
     * JUnit creates one instance per test method, so each test gets its own backend, and stop()
     * shuts it down afterwards.
     */
    private val backend = BackendStandIn.start()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = backend.stop()

    @Test
    fun myLocationHandsTheDevicesFixToTheDriversZones() {
        val owner = signInPaidDriver(backend, app, "gps@exemplo.example")
        val prefs = app.getSharedPreferences("drivemax", Context.MODE_PRIVATE)
        // The lambda given to setConsent returns true, and the test requires setConsent itself to
        // report success.
        assertTrue(ZonesStoreR346.setConsent(prefs, owner, true) { true })
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // elapsedRealtimeNanos comes from the same clock that the assertions below pass to
        // ZonesLocationR346.current, so the fix is dated now on that clock.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -23.5505; longitude = -46.6333; accuracy = 10f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        Robolectric.buildActivity(GpsActivity::class.java).setup()
        // The location panel is the most recent dialog shown, and its decor view is searched both
        // for the control and for the status text.
        val panel = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(clickText(panel, "Minha localização"))
        // Waits through settle until a current location exists for the owner, and only then
        // compares its cell.
        settle { ZonesLocationR346.current(owner, SystemClock.elapsedRealtime()) != null }
        assertEquals(ZonesRulesR346.cell(-23.5505, -46.6333), ZonesLocationR346.current(owner, SystemClock.elapsedRealtime())?.cell)
        assertTrue(semanticsNodes(panel).mapNotNull { it.text() }.contains("Localização atualizada · precisão aproximada 10 m"))
    }
}
