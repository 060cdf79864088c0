/*
 * Speaks a short confirmation of the chosen ride platform through a TextToSpeech engine created on
 * first use. announce records the request with a serial number, and play speaks it once the engine
 * reports success in its init callback, which is posted to the main-thread handler. playValid
 * checks that the request is still current before speaking and again when playback asks for
 * authorisation. close stops and shuts down the engine and bumps the serial, so any queued or
 * in-flight request is refused.
 */
package br.com.calvizo.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech

internal class ReaderPlatformChoiceVoice(
    context: Context,
    private val prefs: SharedPreferences,
) {
    private val app = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private var engine: TextToSpeech? = null
    private var ready = false
    private var pending: String? = null
    private var requestedAt = 0L
    private var serial = 0L
    private var owner: String? = null
    private var closed = false

    fun announce(provider: String) {
        if (closed || !InterfaceSound.enabled(app)) return
        // Bumping the serial supersedes any earlier request that is still waiting for the engine
        // or for authorisation.
        serial += 1
        pending = ReaderPlatformSelection.selected(provider)
        requestedAt = SystemClock.elapsedRealtime()
        owner = EffectiveAccessRuntime.current().userId
        // Only the first announce creates the engine. Later calls made before initialisation
        // finishes just replace pending, and the init callback then plays the latest request.
        if (engine == null) {
            engine = TextToSpeech(app) { status ->
                handler.post {
                    if (closed) return@post
                    ready = status == TextToSpeech.SUCCESS
                    if (ready) play()
                }
            }
        } else if (ready) {
            play()
        }
    }

    private fun play() {
        val provider = pending ?: return
        val tts = engine ?: return
        // Clearing pending first means each recorded request is spoken at most once.
        pending = null
        val expectedSerial = serial
        val expectedOwner = owner
        if (!playValid(expectedSerial, expectedOwner, provider)) return
        if (!CopilotVoices.apply(tts, prefs)) return
        val portuguese = prefs.getString("ui_language", "pt") != "en"
        val selectedApp = if (provider == ReaderPlatformSelection.UBER) "Uber" else "99"
        val message = if (portuguese) "Vamos de $selectedApp" else "Let's go with $selectedApp"
        CopilotSpeechPlayback.speak(
            engine = tts,
            text = message,
            attentionSound = false,
            duck = CopilotAndroidAudioFocus(app),
            authorize = {
                playValid(expectedSerial, expectedOwner, provider)
            },
        )
    }

    // A request may only be spoken while it is still the latest one, for the same user and selection.
    private fun playValid(expectedSerial: Long, expectedOwner: String?, provider: String): Boolean =
        !closed &&
            serial == expectedSerial &&
            InterfaceSound.enabled(app) &&
            EffectiveAccessRuntime.current().userId == expectedOwner &&
            ReaderPlatformSelection.accepts(
                prefs.getString(ReaderPlatformSelection.KEY, null),
                provider,
            ) &&
            SystemClock.elapsedRealtime() - requestedAt < CHALLENGE_MS

    fun close() {
        closed = true
        serial += 1
        pending = null
        engine?.let {
            CopilotSpeechPlayback.stop(it)
            runCatching { it.shutdown() }
        }
        engine = null
    }

    companion object {
        /**
         * A request is no longer spoken once 4 seconds have passed since announce. For example, a
         * request made at 10,000 ms elapsed is still allowed at 13,999 ms.
         */
        private const val CHALLENGE_MS = 4_000L
    }
}
