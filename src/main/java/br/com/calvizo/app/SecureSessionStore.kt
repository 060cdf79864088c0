package br.com.calvizo.app

import android.content.Context

/**
 * The signed-in session (the auth JSON) kept in the app's private "drivemax_auth" preferences under
 * "session", the place that EffectiveAccessRuntime and the guest guards read as the session marker.
 */
class SecureSessionStore(context: Context) : SessionStore {
    private val preferences = context.applicationContext.getSharedPreferences("drivemax_auth", Context.MODE_PRIVATE)

    override fun load(): String? = preferences.getString("session", null)

    // commit, not apply: readers of the marker in other components must see the new session at once.
    override fun save(value: String) {
        preferences.edit().putString("session", value).commit()
    }

    override fun clear() {
        preferences.edit().remove("session").commit()
    }
}
