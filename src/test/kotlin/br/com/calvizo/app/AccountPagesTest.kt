package br.com.calvizo.app

import br.com.calvizo.backend.BackendStandIn
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The account page's entries, driven from MainActivity (a class of its own: later screens in the same JVM took no taps). */
@RunWith(RobolectricTestRunner::class)
class AccountPagesTest {
    private val backend = BackendStandIn.start()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = backend.stop()

    @Test
    fun theAccountPageOpensMyPaymentsTermsDeletionAndCancellation() {
        val auth = signedInDriver(backend, app, "conta@exemplo.example")
        // An order the driver started on the plans page.
        PaymentRepository(auth).run { configuration(); startCheckout(PaymentCheckoutRequest(UUID.randomUUID().toString(), "premium_annual", identity().owner), "production") }
        // The sign-in card hides overlay windows, which Android lets an app do with this permission.
        shadowOf(app).grantPermissions(android.Manifest.permission.HIDE_OVERLAY_WINDOWS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(clickTag(activity, "main-nav-conta_menu"))
        assertTrue(clickText(activity.window.decorView, "Minha conta"))
        val pages = mapOf(
            "Meus pagamentos" to "Checkout pronto para pagamento",
            "Termos e privacidade" to "Termos e privacidade",
            "Excluir minha conta" to "Remove seu acesso, cadastro, foto de perfil e comprovantes enviados. Esta ação é definitiva.",
            "Cancelamento" to "Cancelamento e reembolso",
        )
        for ((entry, own) in pages) {
            settle { "Cancelamento" in screenTexts(activity) }
            assertTrue(entry, clickText(activity.window.decorView, entry))
            settle { own in screenTexts(activity) }
            val page = screenTexts(activity)
            // The page's own text, and the account page's footer is gone.
            assertTrue(page.toString(), own in page && "Cancelamento" !in page)
            if (entry == "Meus pagamentos") assertTrue(page.toString(), page.any { it.startsWith("Premium anual · ") })
            activity.onBackPressedDispatcher.onBackPressed()
        }
    }
}
