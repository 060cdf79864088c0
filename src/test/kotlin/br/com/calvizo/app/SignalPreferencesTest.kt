/*
 * Opens MainActivity for a signed-in paid driver and visits three Semáforo subpages, going back
 * with the back dispatcher between them. On each page it changes one control, then reads the value
 * back from the shared preferences or from the screen. Every tap idles the main looper before and
 * after.
 */
package br.com.calvizo.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import br.com.calvizo.backend.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The signal's display and during-trip notice sections save the preference keys the overlay reads. */
@RunWith(RobolectricTestRunner::class)
class SignalPreferencesTest {
    private val backend = BackendStandIn.start()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("drivemax", Context.MODE_PRIVATE)
    private val main get() = shadowOf(Looper.getMainLooper())

    @After
    fun stop() = backend.stop()

    @Test
    fun theRedJingleSwitchAndTheFixedModeAreSavedForTheOverlay() {
        signInPaidDriver(backend, app, "sinal@exemplo.example")
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Returns the window nodes from the title onward, so a search finds the control under it.
        // A missing title makes indexOfFirst return -1, and drop(-1) then throws.
        fun after(title: String) = windowNodes().let { page -> page.drop(page.indexOfFirst { it.text() == title }) }
        fun tap(text: String) { main.idle(); windowNodes().first { it.text() == text }.click(); main.idle() }
        tap("Semáforo")
        tap("Copiloto e sons")
        after("Vermelho · oferta ruim").first { SemanticsProperties.ToggleableState in it.config }.click()
        main.idle()
        // The default is true, so the assertion passes only if false was actually saved.
        assertFalse(prefs.getBoolean("red_jingle", true))
        screen.get().onBackPressedDispatcher.onBackPressed()
        tap("Semáforo")
        tap("Painel e tema")
        after("Exibição do semáforo").first { it.text() == "Fixo" }.click()
        main.idle()
        assertEquals("fixed", prefs.getString("overlay_mode", null))
        // The per-km band's low value before any save is 1.8 × 0.8, shown without the Double's noise.
        screen.get().onBackPressedDispatcher.onBackPressed()
        tap("Semáforo")
        tap("Faixas e limites")
        tap("Valor por km")
        val shown = windowNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }
        // The Double product carries rounding noise, so only a rounded, comma-formatted value
        // matches "1,44".
        assertTrue(shown.toString(), "1,44" in shown)
        screen.pause().stop().destroy()
    }
}
