package br.com.calvizo.app

import android.content.Context
import android.os.Looper
import br.com.calvizo.backend.BackendStandIn
import org.robolectric.Shadows.shadowOf

/** Test helper: a driver signed up, signed in and marked paid on the backend stand-in; waits for the app's access to open. */
fun signInPaidDriver(backend: BackendStandIn, app: Context, email: String): String {
    val auth = AuthRepository(SecureSessionStore(app))
    AccountAccessRepository(auth).run {
        signUp(email, "senha12345", "senha12345", "")
        confirmSignUp(email, backend.mailbox.getValue(email))
    }
    auth.login(email, "senha12345")
    backend.markPaid(email, days = 30)
    EffectiveAccessRuntime.bind(app, auth)
    EffectiveAccessRuntime.refresh(force = true)
    val deadline = System.currentTimeMillis() + 10_000
    while (!EffectiveAccessRuntime.allows("premium") && System.currentTimeMillis() < deadline) {
        Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
    }
    return checkNotNull(EffectiveAccessRuntime.current().userId)
}

/** Test helper: the session kept in memory, for a repository that isn't the app's own. */
class MemoryStore : SessionStore {
    var value: String? = null
    override fun load() = value
    override fun save(value: String) { this.value = value }
    override fun clear() { value = null }
}
