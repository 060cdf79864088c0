package br.com.calvizo.app

import android.app.Activity
import br.com.calvizo.backend.BackendStandIn
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivateTripAccessTest {
    private val backend = BackendStandIn.start()
    private val guestLine = "Entre na sua conta para preparar seu orçamento particular."

    @After
    fun stop() = backend.stop()

    /** Starts the app and opens Meu trabalho → Sua viagem, waiting until the page shows this text. */
    private fun openPrivateTrip(shown: String): Activity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.HIDE_OVERLAY_WINDOWS)
        assertTrue(clickText(activity.window.decorView, "Meu trabalho"))
        assertTrue(clickText(activity.window.decorView, "Sua viagem"))
        settle { shown in screenTexts(activity) }
        return activity
    }

    @Test
    fun aGuestOpeningSuaViagemSeesTheSignInLineThatLeadsToSignIn() {
        val activity = openPrivateTrip(guestLine)
        assertTrue(screenTexts(activity).toString(), guestLine in screenTexts(activity))
        assertTrue(clickText(activity.window.decorView, "Entrar"))
        settle { "Entrar com senha" in screenTexts(activity) }
        assertTrue(screenTexts(activity).toString(), "Entrar com senha" in screenTexts(activity))
    }

    @Test
    fun aSignedInDriverWhoseSessionIsVerifiedGetsTheWorkspace() {
        signInPaidDriver(backend, RuntimeEnvironment.getApplication(), "viagem@exemplo.example")
        val shown = screenTexts(openPrivateTrip("Minha agenda"))
        assertTrue(shown.toString(), "Minha agenda" in shown && guestLine !in shown)
    }
}
