package br.com.calvizo.app

import android.content.Context
import android.os.Looper
import br.com.calvizo.backend.BackendStandIn
import java.util.UUID
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Test helper: a driver signed up, signed in and marked paid on the backend stand-in; waits for the app's access to open. */
fun signInPaidDriver(backend: BackendStandIn, app: Context, email: String): String {
    val auth = signUpAndIn(backend, email, SecureSessionStore(app))
    backend.markPaid(email, days = 30)
    return accessOf(app, auth) { EffectiveAccessRuntime.allows("premium") }
}

/** Test helper: the app's access bound to [auth] and refreshed until [ready]; returns the signed-in user id. */
fun accessOf(app: Context, auth: AuthRepository, ready: () -> Boolean): String {
    EffectiveAccessRuntime.bind(app, auth)
    EffectiveAccessRuntime.refresh(force = true)
    val deadline = System.currentTimeMillis() + 10_000
    while (!ready() && System.currentTimeMillis() < deadline) {
        Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
    }
    return checkNotNull(EffectiveAccessRuntime.current().userId)
}

/** Test helper: a driver signed up and signed in on the backend stand-in, the session kept in [store]. */
fun signUpAndIn(backend: BackendStandIn, email: String, store: SessionStore): AuthRepository {
    val auth = AuthRepository(store)
    AccountAccessRepository(auth).run { signUp(email, "senha12345", "senha12345", ""); confirmSignUp(email, backend.mailbox.getValue(email)) }
    auth.login(email, "senha12345")
    return auth
}

/** Test helper: the terms accepted for the [session] as the app would send them (the app stops at a hidden string there, AuthRepository.legalRequest). */
fun acceptLegal(session: String) {
    val token = JSONObject(session).getString("access_token")
    fun rpc(name: String, body: JSONObject) = JSONObject(SupabaseAuthTransport().request("POST", "/rest/v1/rpc/$name", token, body))
    val bundle = rpc("drivemax_legal_current", JSONObject())
    rpc("drivemax_legal_accept", JSONObject().put("p_bundle", bundle.getString("bundle_id")).put("p_hash", bundle.getString("bundle_hash"))
        .put("p_terms", true).put("p_privacy", true).put("p_request", UUID.randomUUID().toString()))
}

/** Test helper: a driver signed up and signed in where the app keeps its session, with the terms accepted. */
fun signedInDriver(backend: BackendStandIn, app: Context, email: String): AuthRepository =
    signUpAndIn(backend, email, SecureSessionStore(app)).also { acceptLegal(SecureSessionStore(app).load()!!) }

/** Test helper: the session kept in memory, for a repository that isn't the app's own. */
class MemoryStore : SessionStore {
    var value: String? = null
    override fun load() = value
    override fun save(value: String) { this.value = value }
    override fun clear() { value = null }
}
