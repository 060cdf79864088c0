/*
 * Decides when a car voice prompt may be spoken and builds its text. Every gate needs a positive
 * token strictly above the last token used, so an older or repeated token is refused.
 * shouldSpeakWhenReady only adds the engine-ready check to shouldSpeak.
 */
package br.com.calvizo.app

import java.util.Locale

internal object CarVoiceRules {
    fun shouldSpeakIncomplete(
        engineReady: Boolean, enabled: Boolean, incomplete: Boolean, token: Long, lastToken: Long
    ): Boolean =
        engineReady && enabled && incomplete && token > 0L && token > lastToken

    fun shouldSpeak(
        enabled: Boolean,
        grade: String?,
        isFresh: Boolean,
        validSource: Boolean,
        offerToken: Long,
        lastSpokenToken: Long,
        perKm: Double?
    ): Boolean {
        return enabled && isFresh && validSource && offerToken > 0L && offerToken > lastSpokenToken &&
            grade in setOf("BOA", "ATENÇÃO", "RUIM") &&
            perKm != null && perKm.isFinite() && perKm >= 0.0
    }

    fun shouldSpeakWhenReady(
        engineReady: Boolean,
        enabled: Boolean,
        grade: String?,
        isFresh: Boolean,
        validSource: Boolean,
        offerToken: Long,
        lastSpokenToken: Long,
        perKm: Double?
    ): Boolean {
        return engineReady && shouldSpeak(
            enabled, grade, isFresh, validSource, offerToken, lastSpokenToken, perKm
        )
    }

    fun sentence(grade: String, perKm: Double, lang: String): String {
        val value = String.format(
            if (lang == "en") Locale.US else Locale.forLanguageTag("pt-BR"),
            "%.2f",
            perKm
        )
        // The text is only the per-km value to two decimals plus a period, with a pt-BR comma or
        // an en dot; an unknown grade or a bad value gives an empty string.
        return if (grade in SignalAppearance.grades && perKm.isFinite() && perKm >= 0.0) "$value." else ""
    }
}
