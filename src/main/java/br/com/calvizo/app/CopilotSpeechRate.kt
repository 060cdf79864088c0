/*
 * Reads the persisted speech rate and clamps it to the allowed range.
 */
package br.com.calvizo.app

import android.content.SharedPreferences

object CopilotSpeechRate {
    const val KEY = "car_voice_rate"
    const val DEFAULT = 1.05f
    const val MIN = 0.75f
    const val MAX = 1.5f

    /**
     * NaN or infinity yields 1.05, and 2.0 clamps to 1.5.
     */
    fun normalize(value: Float): Float =
        if (value.isFinite()) value.coerceIn(MIN, MAX) else DEFAULT

    fun read(prefs: SharedPreferences): Float =
        normalize(runCatching { prefs.getFloat(KEY, DEFAULT) }.getOrDefault(DEFAULT))
}
