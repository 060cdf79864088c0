package br.com.calvizo.app

import android.content.SharedPreferences

/**
 * Enables automatic reading; when no session is active yet, resets the last-seen
 * time and shows a waiting status.
 */
object AutomaticReadingSession {
    fun request(prefs: SharedPreferences, sessionActive: Boolean) {
        // All edits go into one batch that the final apply() writes asynchronously.
        prefs.edit()
            .remove("overlay_dismissed_offer")
            .putBoolean("auto_read_enabled", true)
            .putBoolean("auto_visible", true)
            .apply {
                // An active session keeps its seen time and status.
                if (!sessionActive) {
                    putLong("auto_seen_at", 0)
                    putString("auto_status", "Aguardando conexão com o leitor de tela…")
                }
            }
            .apply()
    }
}
