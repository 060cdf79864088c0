/*
 * Renders the overlay appearance settings inside an ApprovedSignalSettingsSurface, handing the
 * stored preferences, the current model key and the appearance permission flag straight through.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ApprovedSignalSettings(
    private val prefs: SharedPreferences,
    private val appearanceAllowed: Boolean,
    private val modelChoice: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        ApprovedSignalSettingsSurface {
            OverlayAppearanceSettings(prefs, modelChoice.value, appearanceAllowed)
        }
    }
}
