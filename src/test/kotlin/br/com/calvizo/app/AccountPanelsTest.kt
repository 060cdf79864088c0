/*
 * Robolectric tests that render single account-area Compose panels in a bare ComponentActivity and
 * read back what they show through the Compose semantics tree. shown walks the window's views to
 * each Compose root and gathers texts and content descriptions. panel builds a fresh activity on
 * every call, renders ManualPixPanel for a quote in a given status, and clears the content before
 * returning. The sign-in and referral tests sign up an account against the backend started for
 * each test, confirm it with the code from its mailbox, drive the panels by invoking semantics
 * actions, and use settle to wait for asynchronous work to appear.
 */
package br.com.calvizo.app

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import br.com.calvizo.backend.BackendStandIn
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode gives Bitmap real pixel storage, which the QR read-back test needs for
 * getPixels to return the drawn code.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountPanelsTest {
    /**
     * JUnit 4 creates one instance per test method, so every test gets its own backend with no
     * accounts, and stop shuts it down afterwards.
     */
    private val backend = BackendStandIn.start()

    @After
    fun stop() = backend.stop()

    /**
     * Registers and confirms an account but does not sign in. The confirmation code comes from the
     * backend's mailbox, keyed by e-mail, and getValue throws if no message was sent to that
     * address.
     */
    private fun signedUp(email: String): AuthRepository {
        val auth = AuthRepository(MemoryStore())
        AccountAccessRepository(auth).run { signUp(email, "senha12345", "senha12345", ""); confirmSignUp(email, backend.mailbox.getValue(email)) }
        return auth
    }

    /**
     * The beneficiary is built from ManualPixRules' constants, so the quote carries the same
     * recipient fields the rules read when building the Pix code.
     */
    private val beneficiary = ManualPixBeneficiary(ManualPixRules.BENEFICIARY_NAME, ManualPixRules.BENEFICIARY_CITY, ManualPixRules.PIX_KEY, ManualPixRules.WHATSAPP)
    /**
     * A fixed quote belonging to account-1 in which only the status varies, so tests can compare
     * how the panel treats states of the same order; the QR test derives its expected Pix code
     * from this same quote.
     */
    private fun quote(status: String) = ManualPixQuote(
        "0b7c3f52-3d5e-4a8e-9c61-2f0d4a1b7e90", "account-1", "premium_monthly", 1, 790, "BRL", status, "TX790A",
        "2026-01-01T01:00:00Z", "2026-01-01T00:00:00Z", false, beneficiary,
    )

    /** Texts and content descriptions the activity's Compose content shows. */
    private fun shown(activity: ComponentActivity): List<String> {
        // Idling the main looper first runs pending recompositions and posted work, so the read
        // reflects the latest state.
        shadowOf(Looper.getMainLooper()).idle()
        val found = mutableListOf<String>()
        // Depth-first over the unmerged tree, so texts in nested nodes are listed separately and
        // in tree order; a node holding several Text entries contributes each one.
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { found += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { found += it }
            node.children.forEach(::collect)
        }
        // Looks for Compose roots (ViewRootForTest) in the view hierarchy; a view that is neither
        // a root nor a ViewGroup is skipped, and the search does not continue into a root's own
        // child views.
        fun visit(view: View) {
            if (view is ViewRootForTest) collect(view.semanticsOwner.unmergedRootSemanticsNode)
            else if (view is ViewGroup) (0 until view.childCount).forEach { visit(view.getChildAt(it)) }
        }
        visit(activity.window.decorView)
        return found
    }

    /**
     * account defaults to account-1, the quote's own account; passing another one renders the
     * panel for a viewer who does not own the order.
     */
    private fun panel(status: String, account: String = "account-1"): List<String> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ManualPixPanel(quote(status), account, ZxingManualPixQrEncoder, { true }, {}) }
        // The panel's countdown ticks on the main dispatcher until the panel leaves the screen.
        return shown(activity).also { activity.setContent {}; shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun payableManualPixOrderShowsAQrThatReadsBackAsItsPixCode() {
        // panel runs twice here, once for the check and once for the failure message, each time on
        // a new activity.
        assertTrue(panel("DRAFT").toString(), "QR Code do Pix desta cotação" in panel("DRAFT"))
        // The drawn code is the order's own Pix code: zxing reads it back from the bitmap.
        val code = ManualPixRules.brCode(quote("DRAFT"), "account-1", ManualPixRules.timestamp("2026-01-01T00:00:00Z"))!!
        // The size of 512 pixels per side matches the pixel array and luminance source below; a
        // null bitmap fails the test through the non-null assertion.
        val bitmap: Bitmap = ZxingManualPixQrEncoder.encode(code, 512)!!
        // getPixels copies row by row with a stride of 512, filling the array with the ARGB ints
        // that RGBLuminanceSource reads.
        val pixels = IntArray(512 * 512).also { bitmap.getPixels(it, 0, 512, 0, 0, 512, 512) }
        // HybridBinarizer turns luminance into dark and light modules and QRCodeReader decodes
        // them; equality proves the QR carries exactly this Pix string.
        assertEquals(code, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(512, 512, pixels)))).text)
    }

    @Test
    fun orderUnderReviewOrForAnotherAccountShowsNoQr() {
        // A quote under review shows no QR, even to its own account.
        assertTrue("QR Code do Pix desta cotação" !in panel("REVIEW"))
        // A draft viewed by another account shows no QR and offers to create a new quote instead.
        val other = panel("DRAFT", account = "account-2")
        assertTrue(other.toString(), "QR Code do Pix desta cotação" !in other && "Criar nova cotação" in other)
    }

    @Test
    fun theAccountCardSignsInWithEmailAndPassword() {
        // The account is signed up but not signed in, so the card opens in its sign-in state.
        val auth = signedUp("cartao@exemplo.example")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.HIDE_OVERLAY_WINDOWS)
        activity.setContent { AuthPanel(activity, auth, revision = 0) {} }
        settle { "Entrar com senha" in shown(activity) }
        // Editable fields are found by their SetText action. Their order in the semantics tree
        // decides that the first gets the e-mail and the second the password.
        val fields = semanticsNodes(activity.window.decorView).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        fields[0].config[SemanticsActions.SetText].action?.invoke(AnnotatedString("cartao@exemplo.example"))
        fields[1].config[SemanticsActions.SetText].action?.invoke(AnnotatedString("senha12345"))
        assertTrue(clickText(activity.window.decorView, "Entrar com senha"))
        settle { "Sair da conta" in shown(activity) }
        // The repository itself must hold a session, not just the screen.
        assertTrue(auth.inspect().signedIn)
        assertTrue(shown(activity).toString(), "Sair da conta" in shown(activity))
    }

    @Test
    fun anInviteIsGeneratedOnTheReferralPanelAndSharedWithItsCode() {
        // The referral panel needs a signed-in session, so this test logs in right after signing
        // up.
        val auth = signedUp("convite@exemplo.example").apply { login("convite@exemplo.example", "senha12345") }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ReferralPanel(auth, revision = 0) }
        settle { "Gerar convite" in shown(activity) }
        assertTrue(clickText(activity.window.decorView, "Gerar convite"))
        settle { "Compartilhar convite" in shown(activity) && "Gerar novo convite" in shown(activity) }
        // The code is read back from the server through a separate repository on the same session,
        // tying the displayed code to the stored one.
        val code = ReferralRepository(auth).let { it.status(it.identity()).getJSONObject("invite").getString("code") }
        assertTrue(shown(activity).toString(), "Código do convite: $code" in shown(activity) && "Convite gerado. Compartilhe este código com um único amigo." in shown(activity))
        assertTrue(clickText(activity.window.decorView, "Compartilhar convite"))
        // Robolectric records started activities instead of launching them; settle waits until the
        // share request shows up.
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        // The started intent carries the share intent under EXTRA_INTENT, as a chooser does, and
        // that inner intent's EXTRA_TEXT must contain the invite code.
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains(code))
    }
}
