/*
 * Returned from a Compose DisposableEffect, it unregisters the stored change listener from the
 * stored preferences once the effect is disposed.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class PrefsListenerDisposable(private val prefs: SharedPreferences, private val listener: SharedPreferences.OnSharedPreferenceChangeListener) : DisposableEffectResult { override fun dispose() = prefs.unregisterOnSharedPreferenceChangeListener(listener) }
