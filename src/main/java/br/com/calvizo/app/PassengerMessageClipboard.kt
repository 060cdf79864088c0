/*
 * Copies the owner's passenger message to the clipboard and remembers which package-and-token
 * identities were already handled. prepare chooses English when "ui_language" is "en" and supplies
 * a default clipboard writer. prepareWith runs under the OfferDecisionHistory lock, asks
 * PassengerMessageRules whether to copy, writes the text, then stores the identity. Any exception,
 * including a missing clipboard service, makes it return false.
 */
package br.com.calvizo.app

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.PersistableBundle
import org.json.JSONArray

object PassengerMessageClipboard {
    fun prepare(
        context: Context,
        prefs: SharedPreferences,
        owner: String?,
        pkg: String,
        token: Long,
        writer: ((String) -> Unit)? = null
    ): Boolean = prepareWith(
        prefs,
        owner,
        pkg,
        token,
        prefs.getString("ui_language", "pt") == "en",
        writer ?: { text ->
            val clipboard = context.getSystemService(ClipboardManager::class.java)
                ?: error("Clipboard unavailable")
            clipboard.setPrimaryClip(
                ClipData.newPlainText("DriveMax · mensagem ao passageiro", text).apply {
                    description.extras =
                        PersistableBundle().apply {
                            // Flags the clip content as sensitive to the system clipboard.
                            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                        }
                }
            )
        }
    )

    internal fun prepareWith(
        prefs: SharedPreferences,
        owner: String?,
        pkg: String,
        token: Long,
        english: Boolean = false,
        writer: (String) -> Unit
    ): Boolean = synchronized(OfferDecisionHistory) {
        // Owner is checked here and again just before writing. An owner change while settings are
        // read therefore skips the copy.
        if (!DriverHistoryStore.ownerUnchanged(owner)) return@synchronized false
        runCatching {
            val settings = RefinementSettings(prefs, owner)
            val message = settings.passengerMessage(english)
            val text = message.optString("text")
            val key =
                RefinementSettings.key(owner, "message_prepared")
            val seen = JSONArray(prefs.getString(key, "[]") ?: "[]")
                .let { array -> (0 until array.length()).map(array::getString) }
            val identity = PassengerMessageRules.identity(pkg, token)
            // The identity is checked against the stored list of earlier identities, the text, and
            // the message's auto flag, which defaults to true.
            if (!PassengerMessageRules.shouldCopy(
                    text,
                    message.optBoolean("auto", true),
                    identity,
                    seen.toSet()
                )
            ) {
                return@runCatching false
            }
            if (!DriverHistoryStore.ownerUnchanged(owner)) return@runCatching false
            writer(text)
            // Appends the identity and keeps the newest 64, so the oldest entry is dropped once 64
            // are stored. The commit result becomes the return value even though the text was
            // already written.
            prefs.edit()
                .putString(key, JSONArray((seen + identity).takeLast(64)).toString())
                .commit()
        }.getOrDefault(false)
    }
}
