/*
 * Keeps the current user's access policy in a volatile field and refreshes it from the persisted
 * session token. refresh() derives the user id from that token and seeds the policy from a cached
 * per-user blocked flag when the id changes. It then lets a coordinator decide whether to load
 * effective access on a single background thread, and applies the result on the main thread only
 * when accepted. Owner checks use a proof bound to the session preference.
 */
package br.com.calvizo.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import java.util.concurrent.Executors

object EffectiveAccessRuntime {

    @Volatile
    private var state = AccessPolicy()

    private val main by lazy { Handler(Looper.getMainLooper()) }
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "DriveMax-access").apply { isDaemon = true }
    }
    private val listeners = linkedSetOf<() -> Unit>()
    private val refreshCoordinator = AccessRefreshCoordinator()
    private var context: Context? = null
    private var auth: AuthRepository? = null

    private var sessionOwnerProofBinding: SessionOwnerProofBinding? = null

    private class SessionOwnerProofBinding(
        val app: Context,
    ) {
        private val preferences = app.getSharedPreferences("drivemax_auth", Context.MODE_PRIVATE)
        /**
         * Reads the raw stored session as the revision and decodes the owner from the secure
         * store. The guard is built over an AuthRepository whose transport throws, so it must work
         * from the marker alone.
         */
        val proof = SessionRevisionOwnerProof(
            readEncryptedRevision = { preferences.getString("session", null) },
            decodeOwner = { uid(SecureSessionStore(app)) },
            opaqueSessionGuard = { readMarker ->
                AuthRepository(
                    store = MarkerSessionStore(readMarker),
                    transport = { _, _, _, _ ->
                        error("Session revision guard has no transport")
                    },
                ).sessionGuard()
            },
        )

        /**
         * A null key is handled like a change to the session key, so the proof is invalidated in
         * both cases.
         */
        private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key == "session") proof.invalidate()
        }

        init {
            preferences.registerOnSharedPreferenceChangeListener(listener)
        }

        fun close() {
            proof.invalidate()
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    /**
     * Reuses the binding while the same application context comes in; otherwise closes the old
     * one, which invalidates its proof and stops its listener, before building a new one.
     */
    @Synchronized
    private fun ownerProof(app: Context): SessionRevisionOwnerProof {
        val normalized = app.applicationContext
        val existing = sessionOwnerProofBinding
        if (existing != null && existing.app === normalized) return existing.proof
        existing?.close()
        return SessionOwnerProofBinding(normalized).also { sessionOwnerProofBinding = it }.proof
    }

    private val pulse = object : Runnable {
        override fun run() {
            refresh()
            notifyListeners()
            // Reposting only while listeners exist ends the loop once the last one unsubscribes.
            if (listeners.isNotEmpty()) main.postDelayed(this, 5_000)
        }
    }

    fun current(): AccessPolicy = state

    internal fun matchesCurrentSessionOwner(expectedOwner: String?): Boolean {
        // Returns false without touching storage when the expected owner is blank or differs from
        // the cached policy; any failure in the proof check also yields false.
        if (expectedOwner.isNullOrBlank() || state.userId != expectedOwner) return false
        val app = context ?: return false
        return runCatching {
            ownerProof(app).matchesOwner(expectedOwner) { state.userId }
        }.getOrDefault(false)
    }

    internal fun currentSessionOwnerGuard(
        expectedOwner: String?,
        allowed: () -> Boolean,
    ): () -> Boolean {
        val app = context ?: return { false }
        // If the proof cannot be obtained, the returned guard always answers false.
        return runCatching {
            ownerProof(app).capture(
                expectedOwner = expectedOwner,
                currentOwner = { state.userId },
                allowed = allowed,
            )
        }.getOrDefault { false }
    }

    fun allows(module: String): Boolean = state.allows(module, SystemClock.elapsedRealtime())

    fun bind(
        context: Context,
        repository: AuthRepository,
    ) {
        this.context = context.applicationContext
        this.auth = repository
    }

    fun observe(context: Context, listener: () -> Unit): () -> Unit {
        this.context = context.applicationContext
        listeners += listener
        refresh()
        // Removing first keeps a single pulse loop when observe is called more than once.
        main.removeCallbacks(pulse)
        main.post(pulse)
        return {
            listeners -= listener
            if (listeners.isEmpty()) main.removeCallbacks(pulse)
        }
    }

    fun refresh(force: Boolean = false) {
        val app = context ?: return
        val store = SecureSessionStore(app)
        val user = uid(store)
        val elapsed = SystemClock.elapsedRealtime()
        if (user != state.userId) {
            val cached = user != null &&
                app.getSharedPreferences("access_restrictions", Context.MODE_PRIVATE)
                    .getBoolean(user, false)
            state = AccessPolicy(user, cached)
            notifyListeners()
        }
        // The coordinator decides whether a load is due; a null user stops here after any policy
        // reset above.
        if (!refreshCoordinator.request(user, elapsed, force)) return
        val requestUser = user ?: return
        val repository = auth ?: AuthRepository(store).also { auth = it }
        executor.execute {
            val loaded = runCatching {
                EffectiveAccessRepository(
                    request = repository::effectiveAccess,
                ).load(requestUser, SystemClock.elapsedRealtime())
            }.getOrNull()
            main.post {
                // Completion is given both the requested user and the one stored now, and its
                // flags decide whether the loaded policy is kept and whether to refresh again.
                val completion = refreshCoordinator.complete(requestUser, uid(store))
                if (completion.acceptResponse && loaded != null) {
                    state = loaded
                    app.getSharedPreferences("access_restrictions", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean(requestUser, loaded.blocked)
                        .apply()
                }
                notifyListeners()
                if (completion.refreshAgain) refresh(force = true)
            }
        }
    }

    // Lê o claim `sub` do access token da sessão persistida.
    private fun uid(store: SessionStore): String? = runCatching {
        val token = org.json.JSONObject(store.load() ?: return null).getString("access_token")
        // Takes the payload segment of the token; a token without one throws and the id becomes
        // null.
        val payload = token.split('.')[1].toByteArray().let {
            Base64.decode(String(it), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
        org.json.JSONObject(String(payload)).getString("sub").ifBlank { null }
    }.getOrNull()

    private fun notifyListeners() {
        // Iterates a copy so a listener may unsubscribe while being notified.
        listeners.toList().forEach { it.invoke() }
    }
}
