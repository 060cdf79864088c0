/*
 * The shared helpers create and connect OfferAccessibilityService, then feed it a window whose
 * root text is an offer card; ManualRideEntryTest and OfferCaptureCatalogueTest reuse them. With
 * consent, the reading must be evaluated, published through preferences as a token and package,
 * and logged as an offered decision. A click on the accept label must then turn that decision to
 * accepted. Without consent, neither the token nor any decision is stored.
 */
package br.com.calvizo.app

import android.content.Context
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helper: the lines of an Uber offer card. */
internal val uberCard = listOf("UberX", "R$ 18,50", "5 min (2,1 km) de distância", "Viagem de 15 min (8,4 km)", "Aceitar")

/** Test helper: the reader service created and connected, as the system binds it. */
internal fun connectedReader(): OfferAccessibilityService =
    Robolectric.buildService(OfferAccessibilityService::class.java).create().get().also { service ->
        OfferAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
    }

/** Test helper: the reader, connected, reads the Uber card from the driver app's window text. */
internal fun readOffer(): OfferAccessibilityService {
    val service = connectedReader()
    // The root node holds the whole card as one newline-joined text under the driver app's package
    // name.
    shadowOf(service).setRootInActiveWindow(AccessibilityNodeInfo.obtain().apply {
        packageName = "com.ubercab.driver"
        text = uberCard.joinToString("\n")
    })
    // A content-changed event makes the service read the active window, which is the root set just
    // above.
    service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
    return service
}

@RunWith(RobolectricTestRunner::class)
class OfferAccessibilityServiceTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("drivemax", Context.MODE_PRIVATE)

    @Test
    fun aDriverAppOfferIsEvaluatedForTheOverlayAndRecordedThenItsAcceptance() {
        // Both flags are true here, while withoutConsentNothingIsRead turns only the consent flag
        // off.
        prefs.edit().putBoolean("auto_read_enabled", true).putBoolean("auto_read_consent", true).commit()
        val reader = readOffer()
        assertTrue(ReaderRuntime.bound)
        // The token is read with a default of 0, so a positive value shows the service wrote one.
        val token = prefs.getLong("auto_offer_token", 0L)
        assertTrue(token > 0L)
        assertEquals("com.ubercab.driver", prefs.getString("auto_provider_package", null))
        val owner = EffectiveAccessRuntime.current().userId
        val evaluated = OfferEvaluationSnapshot.read(prefs, owner, "com.ubercab.driver", token)!!
        assertEquals(18.5, evaluated.result.fare, 1e-9)
        // Row 0 is this offer's decision. Its km of 10.5 is the card's 2.1 pickup km plus 8.4 ride
        // km.
        val row = JSONArray(DriverHistoryStore.read(prefs, "offer_decisions", owner)).getJSONObject(0)
        assertEquals("offered", row.getString("choice"))
        assertEquals(token, row.getLong("offerToken"))
        assertEquals(10.5, row.getDouble("km"), 1e-9)

        // A click event from the same package whose text is the accept label must change the
        // stored choice from offered to accepted.
        reader.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED).apply {
            packageName = "com.ubercab.driver"; text.add("Aceitar")
        })
        assertEquals("accepted", JSONArray(DriverHistoryStore.read(prefs, "offer_decisions", owner)).getJSONObject(0).getString("choice"))
    }

    @Test
    fun withoutConsentNothingIsRead() {
        prefs.edit().putBoolean("auto_read_enabled", true).putBoolean("auto_read_consent", false).commit()
        readOffer()
        assertFalse(prefs.contains("auto_offer_token"))
        // An empty JSON array means no decision row was written for the current owner.
        assertEquals("[]", DriverHistoryStore.read(prefs, "offer_decisions", EffectiveAccessRuntime.current().userId))
    }
}
