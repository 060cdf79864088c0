/*
 * Drives the app end to end under Robolectric against a backend started for the test. A paid
 * driver is signed in, and the sounds page is opened by tapping labels. The car-voice switch is
 * turned on there, then the overlay service is started for a recorded offer. The "drivemax"
 * preferences file is the only link from the activity to the service.
 */
package br.com.calvizo.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import br.com.calvizo.backend.BackendStandIn
import org.junit.After
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech

/** A class of its own (each class runs in its own JVM): after this run, later screens in the same JVM took no taps. */
@RunWith(RobolectricTestRunner::class)
class CopilotVoiceSettingsTest {
    private val backend = BackendStandIn.start()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("drivemax", Context.MODE_PRIVATE)
    private val main get() = shadowOf(Looper.getMainLooper())

    @After
    fun stop() = backend.stop()

    @Test
    fun theCarVoiceSwitchOfTheSoundsPageTurnsOnTheCopilotVoiceOfTheNextOffer() {
        val owner = signInPaidDriver(backend, app, "voz@exemplo.example")
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Idles before the lookup so the last tap's recomposition is visible, and idles again
        // after the click so its effects land; first throws if no node has exactly this text.
        fun tap(text: String) { main.idle(); windowNodes().first { it.text() == text }.click(); main.idle() }
        tap("Semáforo")
        tap("Copiloto e sons")
        // The switch beside the "Voz no carro" label.
        val page = windowNodes()
        // Nodes come in window order, so dropping everything before the label leaves the switch as
        // the first toggleable node.
        page.drop(page.indexOfFirst { it.text() == "Voz no carro" }).first { SemanticsProperties.ToggleableState in it.config }.click()
        main.idle()
        assertTrue(prefs.getBoolean("car_voice_enabled", false))
        // The page is torn down before the service runs, so the service can learn of the switch
        // only through the stored preference.
        screen.pause().stop().destroy()

        // The overlay reads the switch: for the next offer it starts its copilot voice.
        val pageVoice = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Grants overlay permission so the service is allowed to draw.
        ShadowSettings.setCanDrawOverlays(true)
        prefs.edit().putBoolean("auto_read_enabled", true).putBoolean("auto_visible", true).commit()
        val now = System.currentTimeMillis()
        assertTrue(OfferDecisionHistory.ensureObserved(prefs, "com.ubercab.driver", 21, ExtractedOffer(30.0, 1.0, 4.0, 9.0, 16.0), now, owner))
        // These keys name the offer recorded just above: same provider, token 21 and time. That
        // lets the service take it as the current offer.
        prefs.edit().putString("auto_provider_package", "com.ubercab.driver").putLong("auto_offer_token", 21).putLong("auto_seen_at", now).commit()
        Robolectric.buildService(OfferOverlayService::class.java).create().startCommand(0, 1)
        main.idle()
        // A TextToSpeech instance other than the page's last one means the overlay created its own
        // copilot voice.
        assertNotSame(pageVoice, ShadowTextToSpeech.getLastTextToSpeechInstance())
    }
}
