/*
 * Shows three picker rows for the metrics in the trio slots. The choice is held in remembered
 * state, which is seeded from the stored comma-separated preference. Each pick rewrites the list
 * in memory and then saves it under the same key, so the screen and storage stay in step.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun TrioMetricSettings(prefs: SharedPreferences) {
    val language = LocalAppLanguage.current
    val english = language == "en"
    var selected by remember(prefs) {
        mutableStateOf(OverlayMetricPolicy.trio(prefs.getString("trio_metrics", null)))
    }
    Text(if (english) "Three selected indicators" else "Três indicadores selecionados")
    repeat(3) { slot ->
        val options = OverlayMetricPolicy.available("trio").map { it to DisplayPreferences.label(it, language) }
        SettingsChoice(
            if (english) "Indicator ${slot + 1}" else "Indicador ${slot + 1}",
            options,
            selected[slot],
        ) { chosen ->
            // Picking a metric already used in another slot swaps the two slots.
            selected = selected.toMutableList().also { list ->
                val existing = list.indexOf(chosen)
                val replaced = list[slot]
                // Example: with [a, b, c], choosing c for slot 0 finds c at index 2 and replaced
                // is a, so the list becomes [c, b, a] and no metric shows twice.
                if (existing >= 0 && existing != slot) list[existing] = replaced
                list[slot] = chosen
            }
            prefs.edit().putString("trio_metrics", selected.joinToString(",")).apply()
        }
    }
}
