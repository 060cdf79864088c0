/*
 * Ends a Compose effect by detaching one change listener from each listed SharedPreferences file.
 */
package br.com.calvizo.app

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

class PrivateTripPreferenceDisposable(
    private val files: List<SharedPreferences>,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        // Removal only matches the exact listener object that was originally registered.
        files.forEach { preferences -> preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
}
