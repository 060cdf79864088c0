/*
 * Each test signs up through AccountAccessRepository, confirms with the code the backend's mailbox
 * holds, and signs in. It then calls repositories as the app would, checking their results and, on
 * refusal, the AuthFailure status. uid reads the user id from the stored session's access token,
 * so server answers can be compared with the signed-in user. rpc posts to a named remote procedure
 * with that token, for the legal acceptance step.
 */
package br.com.calvizo.app

import android.content.Context
import android.os.Looper
import android.util.Base64
import br.com.calvizo.backend.BackendStandIn
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The account, access, payment, referral and administration jobs through the app's repositories, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackendAccountTest {
    private val backend = BackendStandIn.start()

    @After
    fun stop() = backend.stop()

    /**
     * Returns the store along with the repository, so tests can read the session token.
     */
    private fun signedIn(email: String, password: String = "senha12345"): Pair<AuthRepository, MemoryStore> {
        val store = MemoryStore()
        val auth = AuthRepository(store)
        val access = AccountAccessRepository(auth)
        access.signUp(email, password, password, "")
        access.confirmSignUp(email, backend.mailbox.getValue(email))
        auth.login(email, password)
        return auth to store
    }

    private fun uid(store: SessionStore): String {
        val token = JSONObject(store.load()!!).getString("access_token")
        // The token's middle segment is base64url without padding, decoded as a JWT payload whose
        // sub claim is the user id. A missing session or malformed token fails the test.
        return JSONObject(String(Base64.decode(token.split('.')[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))).getString("sub")
    }

    @Test
    fun signUpConfirmAndSignInWhileAWrongPasswordIsRefused() {
        val (auth, _) = signedIn("motorista@exemplo.example")
        val view = auth.inspect()
        assertTrue(view.signedIn)
        assertEquals("motorista@exemplo.example", view.email)
        assertFalse(view.administrator)
        // logout reports success, and the repository then shows no session.
        assertTrue(auth.logout())
        assertFalse(auth.inspect().signedIn)

        // A wrong password raises AuthFailure with status 400 and leaves the repository signed
        // out.
        val refused = assertThrows(AuthFailure::class.java) { auth.login("motorista@exemplo.example", "outrasenha123") }
        assertEquals(400, refused.status)
        assertFalse(auth.inspect().signedIn)

        val access = AccountAccessRepository(auth)
        access.requestRecovery("motorista@exemplo.example")
        // The test expects false from verifyRecovery with the mailed code; the reset and the
        // sign-in with the new password that follow still succeed.
        assertFalse(access.verifyRecovery("motorista@exemplo.example", backend.mailbox.getValue("motorista@exemplo.example")))
        access.resetPassword("novasenha123", "novasenha123")
        assertTrue(auth.login("motorista@exemplo.example", "novasenha123").signedIn)
    }

    @Test
    fun aModuleOpensOnlyOnceTheServerMarksItPaid() {
        val context: Context = RuntimeEnvironment.getApplication()
        // The session is kept in a SecureSessionStore on the application context; the assertion
        // below reads it through a second store on the same context.
        val auth = AuthRepository(SecureSessionStore(context))
        AccountAccessRepository(auth).signUp("pago@exemplo.example", "senha12345", "senha12345", "")
        AccountAccessRepository(auth).confirmSignUp("pago@exemplo.example", backend.mailbox.getValue("pago@exemplo.example"))
        auth.login("pago@exemplo.example", "senha12345")
        EffectiveAccessRuntime.bind(context, auth)
        // Forces a refresh, then up to 200 times idles the main looper and sleeps 20 ms (about
        // four seconds in all) until current() is a new object with a positive validUntil. The
        // identity check keeps the previous policy from passing; if no answer comes, the test
        // fails.
        fun refreshed(): AccessPolicy {
            val before = EffectiveAccessRuntime.current()
            EffectiveAccessRuntime.refresh(force = true)
            repeat(200) {
                shadowOf(Looper.getMainLooper()).idle()
                if (EffectiveAccessRuntime.current().let { it !== before && it.validUntil > 0 }) return EffectiveAccessRuntime.current()
                Thread.sleep(20)
            }
            error("no access answer")
        }
        assertEquals(uid(SecureSessionStore(context)), refreshed().userId)
        // An unpaid account is denied both premium and camera.
        assertFalse(EffectiveAccessRuntime.allows("premium"))
        assertFalse(EffectiveAccessRuntime.allows("camera"))

        backend.markPaid("pago@exemplo.example", days = 30)
        refreshed()
        assertTrue(EffectiveAccessRuntime.allows("premium"))
        // The grant lapses with the policy's one-minute window unless it is fetched again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // After 61 simulated seconds, the same policy no longer allows premium.
        assertFalse(EffectiveAccessRuntime.allows("premium"))
    }

    @Test
    fun checkoutNeedsTheLegalTermsAndLeavesTheOrderUnpaid() {
        val (auth, store) = signedIn("cliente@exemplo.example")
        val payments = PaymentRepository(auth)
        val configuration = payments.configuration()
        assertEquals("direct_v1", configuration.getString("mode"))
        val owner = payments.identity().owner
        val request = PaymentCheckoutRequest(UUID.randomUUID().toString(), "premium_monthly", owner)
        // Without legal acceptance, checkout is refused with 409.
        val refused = assertThrows(AuthFailure::class.java) { payments.checkout(request) }
        assertEquals(409, refused.status)

        // The legal acceptance itself stops in the app at a hidden string (AuthRepository.legalRequest), so it is sent here as the app would.
        val bundle = JSONObject(rpc(store, "drivemax_legal_current", JSONObject()))
        rpc(store, "drivemax_legal_accept", JSONObject().put("p_bundle", bundle.getString("bundle_id"))
            .put("p_hash", bundle.getString("bundle_hash")).put("p_terms", true).put("p_privacy", true).put("p_request", UUID.randomUUID().toString()))
        payments.configuration()
        val checkout = payments.checkout(request)
        assertEquals(request.id, checkout.id)
        // The order's id echoes the request's id, and its amount is 2990 cents.
        assertEquals(2990L, checkout.amountCents)
        assertEquals("READY", payments.refresh(request.id).getString("status"))
        val listed = payments.list(administrator = false).getJSONArray("items").getJSONObject(0)
        // Listed without administrator rights, the order shows nothing paid.
        assertEquals(0L, listed.getLong("paid_cents"))
        // Effective access loaded at time 0 still denies premium, since the order is unpaid.
        assertFalse(EffectiveAccessRepository(auth::effectiveAccess).load(uid(store), 0L).allows("premium", 0L))
    }

    @Test
    fun aManualPixQuoteWaitsForATransferThatAnAdministratorCannotInvent() {
        val (auth, _) = signedIn("pix@exemplo.example")
        val pix = ManualPixRepository(auth)
        val owner = PaymentRules.owner("pix@exemplo.example")
        assertTrue(pix.configuration(owner).enabled)
        val quote = pix.quote("premium_semiannual", owner)
        assertEquals("DRAFT", quote.status)
        // The semiannual plan is quoted as a draft covering 6 months and listed as the owner's
        // only order.
        assertEquals(6, quote.months)
        assertEquals(listOf(quote.quoteId), pix.list(owner).orders.map { it.quoteId })

        val (admin, _) = signedIn(AuthPolicy.ADMIN_EMAIL)
        backend.makeAdministrator(AuthPolicy.ADMIN_EMAIL)
        val review = ManualPixAdminRepository(admin)
        // The review step moves the quote to REVIEW.
        val reviewed = review.execute(ManualPixAdminRules.review(review.get(quote.quoteId), UUID.randomUUID().toString()))
        assertEquals("REVIEW", reviewed.status)
        val confirm = ManualPixAdminRules.confirm(reviewed, UUID.randomUUID().toString(), "E12345678" + "A".repeat(23), reviewed.amountCents)
        // Confirmation needs a transfer the server has recorded; an invented transfer identifier
        // with the reviewed amount is refused with 409.
        assertEquals(409, assertThrows(AuthFailure::class.java) { review.execute(confirm) }.status)
    }

    @Test
    fun anInviteIsCreatedOnceAndItsStatusReadBack() {
        val (auth, _) = signedIn("indica@exemplo.example")
        val referrals = ReferralRepository(auth)
        val owner = referrals.identity()
        val invite = referrals.create(owner, UUID.randomUUID().toString())
        assertEquals(invite.getString("code"), referrals.status(owner).getJSONObject("invite").getString("code"))
        // A second create with a new request id returns the same code, so the account keeps one
        // invite.
        assertEquals(invite.getString("code"), referrals.create(owner, UUID.randomUUID().toString()).getString("code"))
    }

    @Test
    fun anAdministratorListsAndBlocksUsersAndOthersAreRefused() {
        val (user, userStore) = signedIn("comum@exemplo.example")
        val (admin, _) = signedIn(AuthPolicy.ADMIN_EMAIL)
        // Before the role is granted, the administrator e-mail's account is refused as well.
        assertThrows(AuthFailure::class.java) { AdminRepository(admin).users("") }

        backend.makeAdministrator(AuthPolicy.ADMIN_EMAIL)
        assertTrue(admin.inspect().administrator)
        val repository = AdminRepository(admin)
        val found = repository.users("comum").getJSONArray("items")
        assertEquals(1, found.length())
        assertEquals(uid(userStore), found.getJSONObject(0).getString("id"))
        // The block targets the user's id from the token, and the user's own effective access then
        // reports blocked.
        repository.execute(repository.block(uid(userStore), true, "Teste de bloqueio"))
        assertTrue(EffectiveAccessRepository(user::effectiveAccess).load(uid(userStore), 0L).blocked)

        val refused = assertThrows(AuthFailure::class.java) { AdminRepository(user).users("") }
        // A non-administrator listing users gets 403.
        assertEquals(403, refused.status)
    }

    @Test
    fun aPublishedPriceReachesThePublicCatalogue() {
        val (admin, _) = signedIn(AuthPolicy.ADMIN_EMAIL)
        backend.makeAdministrator(AuthPolicy.ADMIN_EMAIL)
        val commercial = CommercialRepository(admin)
        val current = commercial.load()
        // The draft's monthly price is changed in place and published against the current
        // revision.
        val content = current.getJSONObject("draft").apply { getJSONObject("prices").put("premium_monthly", 1990) }
        commercial.execute(commercial.change("publish", current.getLong("revision"), content, "Novo preço mensal"))
        // CommercialRuntime is refreshed so the published catalogue reaches the process-wide price
        // lookup.
        runBlocking { CommercialRuntime.refresh() }
        assertEquals(1990, CommercialRuntime.cents("premium_monthly", 0))
        // Saving against the revision that was just superseded is refused.
        assertThrows(AuthFailure::class.java) { commercial.execute(commercial.change("save", current.getLong("revision"), content, "Revisão antiga")) }
    }

    /**
     * Posts directly to /rest/v1/rpc/<name> with the session's access token and returns the raw
     * response body.
     */
    private fun rpc(store: MemoryStore, name: String, body: JSONObject): String =
        SupabaseAuthTransport().request("POST", "/rest/v1/rpc/$name", JSONObject(store.value!!).getString("access_token"), body)
}
