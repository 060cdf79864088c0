/*
 * Owns one TextToSpeech engine, which is created at construction. Its init callback sets ready and
 * calls onReady unless the speaker is already closed. speak checks access and playback gates,
 * applies a male voice, sets the pitch from the owner's tech flag and hands off to speakTrip.
 * close shuts the engine down and nulls it, so later speak calls return false.
 */
package br.com.calvizo.app

import android.content.Context
import android.content.SharedPreferences
import android.speech.tts.TextToSpeech

/** Lifecycle-bound native fixed-phrase TTS. */
class TripPhraseSpeaker(
    context: Context,
    private val prefs: SharedPreferences,
    private val onReady: () -> Unit = {}
) {
    private var engine: TextToSpeech? = null
    private var closed = false
    var ready = false
        private set
    var voiceUnavailable = false
        private set

    init {
        engine = TextToSpeech(context.applicationContext) {
            // The check on closed ignores an init result that arrives after close.
            if (!closed) {
                ready = it == TextToSpeech.SUCCESS
                if (ready) onReady()
            }
        }
    }

    fun speak(owner: String?, valid: () -> Boolean, body: () -> String?): Boolean {
        // voiceUnavailable reflects only the latest speak call and is true only when the voice
        // could not be applied.
        voiceUnavailable = false
        val speech = engine ?: return false
        if (closed || !ready || !EffectiveAccessRuntime.allows("copilot") ||
            !CopilotSpeechPlayback.allowsBackground() || !valid()
        ) return false
        if (!CopilotVoices.apply(speech, prefs, "male", requireProfileMatch = true)) {
            voiceUnavailable = true
            return false
        }
        val tech = prefs.getBoolean(TripReminderStore.techKey(owner), false)
        speech.setPitch(if (tech) 0.82f else 1f)
        // Six preference values are captured before speaking; the check passed to speakTrip
        // rebuilds the same list and compares, so a change to voice, rate, language or tech flag
        // makes it fail.
        val settings = listOf("car_voice_android_revision", "car_voice_rate",
            "car_voice_male_engine", "car_voice_male_name", "ui_language",
            TripReminderStore.techKey(owner)).map { prefs.all[it] }
        // English is chosen only when ui_language is "en", and the language defaults to "pt".
        return CopilotSpeechPlayback.speakTrip(speech, prefs.getString("ui_language", "pt") == "en", {
            valid() && listOf("car_voice_android_revision", "car_voice_rate",
                "car_voice_male_engine", "car_voice_male_name", "ui_language",
                TripReminderStore.techKey(owner)).map { prefs.all[it] } == settings
        }, body)
    }

    fun stop() = CopilotSpeechPlayback.stop(engine)

    fun close() {
        closed = true
        ready = false
        stop()
        engine?.shutdown()
        engine = null
    }
}
