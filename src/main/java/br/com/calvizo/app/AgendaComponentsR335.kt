/*
 * Builds agenda controls: a shortcut row from actions, a local date-time formatter, and a button
 * that asks for a date, then a time, in platform dialogs. The field holds no state, so the caller
 * must feed each instant from onChange back in as value.
 */
package br.com.calvizo.app

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Ids join list index and title, so actions sharing a title stay distinct; a floating window gets
 * a 62 dp minimum height.
 */
@Composable
fun AgendaCapsules(actions: List<AgendaCapsule>, label: String, normalLogo: Boolean = false, floatingWindow: Boolean = false) = PageShortcutR361(
    actions.mapIndexed { index, action ->
        PageShortcutActionR361("agenda:$index:${action.title}", action.title, action.icon, action.enabled, action.destructive) { action.onClick() }
    },
    label,
    Modifier.then(if (floatingWindow) Modifier.heightIn(min = 62.dp) else Modifier),
    scopeKey = "agenda:$label",
    floatingWindow = floatingWindow
)

/**
 * Uses the device's default zone, so one instant can read differently across devices; the text is
 * day/month/year with a 24-hour clock.
 */
fun agendaTime(at: Long): String =
    Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))

@Composable
fun AgendaDateTimeField(label: String, value: Long?, onChange: (Long) -> Unit) {
        // O usuário ajusta data e depois hora nos seletores nativos.
        val context = LocalContext.current
        // Keyed on value, context and onChange so a click never starts from a stale value or calls
        // an old callback.
        val pick = remember(value, context, onChange) {
                {
                        // Both pickers start from value, or from the present moment when it is
                        // null.
                        val initial = Instant.ofEpochMilli(value ?: System.currentTimeMillis()).atZone(ZoneId.systemDefault())
                        // The date dialog counts months from zero, so March goes in as 2 and 1 is
                        // added back; the time dialog opens only after a date is set, and onChange
                        // fires only when both are confirmed.
                        DatePickerDialog(context, { _, year, monthZeroBased, dayOfMonth ->
                                TimePickerDialog(context, { _, hour, minute ->
                                        onChange(LocalDate.of(year, monthZeroBased + 1, dayOfMonth).atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
                                }, initial.hour, initial.minute, true).show()
                        }, initial.year, initial.monthValue - 1, initial.dayOfMonth).show()
                }
        }
        OutlinedButton(
                onClick = pick,
                modifier = Modifier.fillMaxWidth()
        ) {
                Icon(Icons.Default.DateRange, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(7.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(label, style = MaterialTheme.typography.labelSmall)
                        Text(value?.let { agendaTime(it) } ?: "Selecionar data e hora")
                }
        }
}
