/*
 * Drives PaymentPanel inside a bare ComponentActivity against the backend started by
 * BackendStandIn. First a driver signs up, confirms with the mailed code, logs in and has the
 * legal terms accepted through direct RPC calls. Then the panel's continue and confirm taps must
 * produce exactly one checkout. The opener only records the checkouts it is allowed to launch. The
 * test ends by checking that the screen shows a pending checkout and that effective access still
 * refuses premium.
 */
package br.com.calvizo.app

import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import br.com.calvizo.backend.BackendStandIn
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The plans page's payment panel against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PaymentPanelTest {
    private val backend = BackendStandIn.start()

    @After
    fun stop() = backend.stop()

    @Test
    fun startingCheckoutOnThePlansPageLeavesAPendingUnpaidOrderAndGrantsNoModule() {
        val email = "planos@exemplo.example"
        val store = MemoryStore()
        val auth = AuthRepository(store)
        AccountAccessRepository(auth).signUp(email, "senha12345", "senha12345", "")
        AccountAccessRepository(auth).confirmSignUp(email, backend.mailbox.getValue(email))
        auth.login(email, "senha12345")
        // The saved session is JSON, and its access_token authenticates both RPC calls below.
        val token = JSONObject(store.value!!).getString("access_token")
        fun rpc(name: String, body: JSONObject) = JSONObject(SupabaseAuthTransport().request("POST", "/rest/v1/rpc/$name", token, body))
        // The legal acceptance stops in the app at a hidden string (AuthRepository.legalRequest), so it is sent as the app would.
        val bundle = rpc("drivemax_legal_current", JSONObject())
        // The accept call echoes the current bundle's id and hash, sets both consents and attaches
        // a random UUID as p_request.
        rpc("drivemax_legal_accept", JSONObject().put("p_bundle", bundle.getString("bundle_id")).put("p_hash", bundle.getString("bundle_hash"))
            .put("p_terms", true).put("p_privacy", true).put("p_request", UUID.randomUUID().toString()))

        val opened = mutableListOf<PaymentCheckout>()
        val opener = object : PaymentCheckoutOpener {
            // A checkout is recorded only when canLaunch() is true, so opened.size counts the
            // launches the panel permitted.
            override suspend fun open(checkout: PaymentCheckout, canLaunch: () -> Boolean) { if (canLaunch()) opened += checkout }
        }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // As the plans page calls it when external checkout is allowed (DistributionPolicy.externalCheckoutAllowed).
        activity.setContent { Column { PaymentPanel(authRepository = auth, selectedMonths = 1, onSuccess = {}, checkoutOpener = opener, onFreeBetaSuccess = {}) } }
        // settled() takes up to 300 reads 20 ms apart, about 6 s. Any read showing "Atualizando…"
        // resets the counter, so one quiet frame between two updates is not taken as settled. The
        // return inside repeat leaves settled() itself.
        fun settled(): List<String> {
            // Settled once two reads in a row show no update running.
            var idleReads = 0
            repeat(300) { screenTexts(activity).let { if ("Atualizando…" !in it) { if (++idleReads == 2) return it } else idleReads = 0 }; Thread.sleep(20) }
            error("the panel stays busy")
        }
        // The first settled() call supplies the failure message and the second one is checked.
        // Before checkout the panel must list no order.
        assertTrue(settled().toString(), "Nenhum pedido." in settled())
        assertTrue(clickTag(activity, "payment_continue"))
        assertTrue(clickTag(activity, "payment_confirm"))
        val shown = settled()

        assertEquals(1, opened.size)
        // The recorded URL must pass the direct-checkout session rule for the production
        // environment.
        assertTrue(DirectCheckoutRules.sessionUrl(opened[0].url, "production"))
        assertTrue(shown.toString(), "Checkout pronto para pagamento" in shown && "Pagamento confirmado" !in shown)
        // The user id is the JWT payload's sub claim. That payload is the second dot-separated
        // part, decoded as URL-safe base64 without padding.
        val uid = JSONObject(String(Base64.decode(token.split('.')[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))).getString("sub")
        // Access is loaded at time 0 and must still refuse premium, because a checkout that was
        // only opened grants no module.
        assertFalse(EffectiveAccessRepository(auth::effectiveAccess).load(uid, 0L).allows("premium", 0L))
    }
}
