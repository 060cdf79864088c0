/*
 * Applies the stored voice settings to a TTS engine: it sets audio attributes and rate, narrows
 * the engine's voices to offline ones for the UI language, lets CopilotVoicePolicy pick one, sets
 * it, and stores a status text. associate saves a voice per gender profile with the default
 * engine, and apply reuses it only while that engine is still the default.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice

/** Applies a persisted offline Android TTS voice. */
object CopilotVoices {
    const val PROFILE = "car_voice_profile"
    const val STATUS = "car_voice_status"
    const val ANDROID_REVISION = "car_voice_android_revision"

    /** Whether a changed preference affects voice selection or speech rate. */
    fun isSelectionSetting(key: String?) =
        key == PROFILE ||
            key == ANDROID_REVISION ||
            key == CopilotSpeechRate.KEY ||
            key in setOf("car_voice_male_engine", "car_voice_male_name", "car_voice_female_engine", "car_voice_female_name")

    /**
     * Runs platform voices through the policy filter and sort, then returns the matching Voice
     * objects in that order; if reading voices throws, the list is empty.
     */
    fun installed(
        engine: TextToSpeech,
        language: String,
    ): List<Voice> {
        val loaded = runCatching { (engine.voices ?: emptySet()).toList() }.getOrDefault(emptyList())
        return CopilotVoicePolicy.eligible(loaded.map(::describe), language).mapNotNull { selected ->
            loaded.firstOrNull { voice -> voice.name == selected.name }
        }
    }

    /**
     * A voice counts as installed unless its features contain notInstalled.
     */
    private fun describe(voice: Voice) =
        LocalVoice(
            name = voice.name,
            language = voice.locale.language,
            country = voice.locale.country,
            networkRequired = voice.isNetworkConnectionRequired,
            installed = "notInstalled" !in voice.features.orEmpty(),
        )

    fun apply(
        engine: TextToSpeech,
        prefs: SharedPreferences,
        profileOverride: String? = null,
        requireProfileMatch: Boolean = false,
    ): Boolean {
        // Attributes and rate are set first, so they take effect even when no voice can be
        // applied.
        engine.setAudioAttributes(CopilotAudio.attributes())
        engine.setSpeechRate(CopilotSpeechRate.read(prefs))
        val selected = CopilotVoicePolicy.profile(profileOverride ?: prefs.getString(PROFILE, null))
        val language = prefs.getString("ui_language", "pt") ?: "pt"
        val voices = installed(engine, language)
        val selection = CopilotVoicePolicy.choose(
            voices.map(::describe),
            language,
            selected,
            engine.defaultEngine,
            prefs.getString("car_voice_${selected}_engine", null),
            prefs.getString("car_voice_${selected}_name", null),
            runCatching { engine.defaultVoice?.name }.getOrNull(),
            requireProfileMatch,
        )
        // Maps the policy's choice back to the engine's own Voice object by name.
        val applied = selection.voice?.let { policy -> voices.firstOrNull { voice -> voice.name == policy.name } }
        // Success needs setVoice to return SUCCESS and the engine to then report that same voice,
        // and any exception counts as failure.
        val ok = applied != null && runCatching { engine.setVoice(applied) == TextToSpeech.SUCCESS && engine.voice?.name == applied.name }.getOrDefault(false)
        val label = if (selected == "male") "Masculina" else "Feminina"
        val status = when {
            !ok -> "Sem voz offline disponível · configure as vozes do Android."
            selected != "auto" && selection.profileMatched -> "$label · voz associada por você."
            selected != "auto" -> "$label sem voz associada disponível · usando padrão offline."
            // Reached only in auto mode with a voice set: a voice other than the system default
            // means the default was not an offline candidate.
            applied?.name != runCatching { engine.defaultVoice?.name }.getOrNull() -> "Padrão Android indisponível offline neste idioma · usando voz local disponível."
            else -> "Padrão do Android · voz offline selecionada no sistema."
        }
        // Only calls without an override store status, and an unchanged status causes no write.
        if (profileOverride == null && prefs.getString(STATUS, null) != status) prefs.edit().putString(STATUS, status).apply()
        return ok
    }

    fun associate(
        engine: TextToSpeech,
        prefs: SharedPreferences,
        profile: String,
        voice: Voice,
    ): Boolean {
        val safeProfile = CopilotVoicePolicy.profile(profile)
        val current = engine.defaultEngine
        val validProfile = safeProfile != "auto" && !current.isNullOrBlank()
        val language = prefs.getString("ui_language", "pt") ?: "pt"
        // Association needs a gendered profile, a non-blank default engine, and the voice among
        // the installed offline voices for the UI language.
        val valid = validProfile && installed(engine, language).any { installed -> installed.name == voice.name }
        // Saving also makes this profile the active one.
        if (valid) prefs.edit()
            .putString("car_voice_${safeProfile}_engine", engine.defaultEngine)
            .putString("car_voice_${safeProfile}_name", voice.name)
            .putString(PROFILE, safeProfile)
            .apply()
        return valid
    }
}
