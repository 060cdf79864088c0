/*
 * Picks one local voice. It keeps installed, offline voices in the app language, then prefers the
 * saved voice of a gendered profile when it belongs to the current engine, then the system default
 * voice, then the first candidate.
 */
package br.com.calvizo.app

/** Offline-only voice choice policy. */
object CopilotVoicePolicy {
    fun profile(value: String?): String = value?.takeIf { it in setOf("male", "female") } ?: "auto"

    fun eligible(
        voices: List<LocalVoice>,
        language: String,
    ): List<LocalVoice> {
        // Any language other than en maps to pt, and voices from that country (US or BR) sort
        // first, then by name.
        val wanted = if (language == "en") "en" else "pt"
        val country = if (wanted == "en") "US" else "BR"
        return voices.filter { voice ->
            voice.installed && !voice.networkRequired && voice.language == wanted
        }.sortedWith(compareBy<LocalVoice> { voice -> voice.country != country }.thenBy { voice -> voice.name })
    }

    fun choose(
        voices: List<LocalVoice>,
        language: String,
        selectedProfile: String,
        currentEngine: String?,
        savedEngine: String?,
        savedVoice: String?,
        defaultVoice: String? = null,
        requireProfileMatch: Boolean = false,
    ): VoiceChoice {
        val candidates = eligible(voices, language)
        // A saved voice is considered only when the profile is not auto and the saved engine
        // equals the current non-blank engine.
        val associated = if (profile(selectedProfile) != "auto" && !currentEngine.isNullOrBlank() && currentEngine == savedEngine)
            candidates.firstOrNull { voice -> voice.name == savedVoice }
        else null
        val system = candidates.firstOrNull { voice -> voice.name == defaultVoice }
        // With requireProfileMatch, a gendered profile lacking its saved voice returns no voice
        // rather than a fallback.
        if (requireProfileMatch && profile(selectedProfile) != "auto" && associated == null) {
            return VoiceChoice(null, profileMatched = false)
        }
        return VoiceChoice(associated ?: system ?: candidates.firstOrNull(), profileMatched = associated != null)
    }
}
