/*
 * Cleanup for a disposable effect: on dispose the preference listener is unregistered, so it gets
 * no further change callbacks.
 */
package br.com.calvizo.app

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

class UserMessagesSoundPrefsDisposable(
    private val soundPrefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        soundPrefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
