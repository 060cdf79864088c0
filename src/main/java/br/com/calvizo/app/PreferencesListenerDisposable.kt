package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

// Removes only this effect's preference listener; it does not clear other observers or saved data.
private class PreferencesListenerDisposable(private val preferences: SharedPreferences, private val listener: SharedPreferences.OnSharedPreferenceChangeListener) : DisposableEffectResult { override fun dispose() { preferences.unregisterOnSharedPreferenceChangeListener(listener) } }
