package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * The owner's workday journal, newest day first: km driven and work time of each day, and whether
 * an operation is still open or paused. A day opens its history.
 */
@Composable
fun WorkdayJournalPanel(prefs: SharedPreferences, owner: String, onOpenDay: (String) -> Unit) {
    val english = LocalAppLanguage.current == "en"
    val now = System.currentTimeMillis()
    val revision = remember(owner) { mutableIntStateOf(0) }
    DisposableEffect(owner, prefs) { bindWorkdayListener(owner, prefs, revision) }
    val records = remember(prefs, owner, now / 60_000, revision.intValue) { runCatching { WorkdayStore(prefs, owner).read() }.getOrDefault(emptyList()) }
        .sortedByDescending { it.day }
    if (records.isEmpty()) {
        Text(if (english) "No workday recorded yet." else "Nenhuma jornada registrada ainda.", style = MaterialTheme.typography.bodySmall)
        return
    }
    records.forEach { record ->
        RefinedCard {
            RefinedResult(
                record.day + when {
                    record.paused -> if (english) " · paused" else " · pausada"
                    record.hasOpenOperation -> if (english) " · open" else " · em andamento"
                    else -> ""
                },
                DisplayAmounts.distance(record.distance, 2)
            )
            record.intervalMillis(now)?.let { millis ->
                val minutes = millis / 60_000
                Text((if (english) "Work time: " else "Tempo de trabalho: ") + "${minutes / 60}h${(minutes % 60).toString().padStart(2, '0')}m", style = MaterialTheme.typography.bodySmall)
            }
            DriveMaxOutlinedButton({ onOpenDay(record.day) }, Modifier.fillMaxWidth()) { Text(if (english) "Rides of the day" else "Corridas do dia") }
        }
    }
}
