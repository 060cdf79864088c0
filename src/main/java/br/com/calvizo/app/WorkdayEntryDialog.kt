/*
 * Collects an odometer reading and a date-time to start or end a workday, prefilled from the given
 * record and the current clock, and passes both to onConfirm. The typed text and the
 * epoch-millisecond timestamp are saved state keyed on closing and the record's day, so switching
 * mode or day resets them. On every recomposition, when closing, the distance since the opening
 * reading and the elapsed time since the start instant are derived. onConfirm returns null on
 * success or a message shown under the fields; the private composables below only render labels,
 * mostly switching between Portuguese and English.
 */
package br.com.calvizo.app

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

// Diálogo para iniciar ou encerrar a jornada; a data e a hora atuais vêm
// preenchidas e podem ser corrigidas.
@Composable
fun WorkdayEntryDialog(
    record: WorkdayRecord?,
    closing: Boolean,
    onConfirm: (String, Long) -> String?,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val en = LocalAppLanguage.current == "en"
    fun t(pt: String, other: String) = if (en) other else pt
    // When closing, this prefills the record's final reading; when starting, it prefills final,
    // falling back to initial. Dots become commas, so 12345.6 shows as "12345,6"; with no record
    // the field starts empty.
    var value by rememberSaveable(closing, record?.day) {
        mutableStateOf(
            if (closing) record?.final?.toString()?.replace('.', ',') ?: ""
            else record?.let { (it.final ?: it.initial).toString().replace('.', ',') } ?: ""
        )
    }
    // The timestamp starts at the current clock time and resets under the same keys as the text;
    // both pickers below overwrite it.
    var timestamp by rememberSaveable(closing, record?.day) { mutableLongStateOf(System.currentTimeMillis()) }
    // error uses plain remember, so it is not kept across configuration changes, and any accepted
    // edit clears it.
    var error by remember { mutableStateOf("") }
    val time = Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault())
    val parsed = WorkdayRules.number(value)
    // The opening reading prefers operationInitial over initial. A distance is derived only when
    // the parsed value is at least that reading; otherwise the result row shows "—".
    val opening = record?.operationInitial ?: record?.initial
    val distance = if (closing && opening != null && parsed != null && parsed >= opening) {
        WorkdayRules.difference(opening, parsed)
    } else null
    // Elapsed time is measured from operationStartedAt, falling back to startedAt. A negative
    // span, such as an end time picked before the start, yields null and hides the work time row.
    val duration = if (closing) (record?.operationStartedAt ?: record?.startedAt)
        ?.let { started -> (timestamp - started).takeIf { it >= 0L } } else null

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (closing) t("Encerrar jornada", "End workday") else t("Iniciar jornada", "Start workday")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                record?.let { data ->
                    val opening = if (closing) opening ?: data.initial else data.final ?: data.initial
                    DisplayAmountLine(
                        t("Km inicial: ", "Initial km: ") +
                            DisplayAmounts.distance(opening, 2)
                    )
                }
                NumericTextFieldR345(
                    value = value,
                    onValueChange = { nextValue ->
                        if (nextValue.length <= 14 && nextValue.matches(Regex("[0-9.,]*"))) {
                            value = nextValue; error = ""
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        NumericLabel(
                            title = if (closing) t("Km final", "Final km") else t("Km inicial", "Initial km"),
                            required = true
                        )
                    },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    supportingText = { NumericTrailing() },
                    trailingIcon = { NumericUnitLabel(en) }
                )
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = if (closing) t("Horário de término", "End time") else t("Horário de início", "Start time"),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelMedium
                    )
                    RefinedHelp(
                        t("Data e hora", "Date and time"),
                        t("A data e a hora atuais já estão preenchidas. Toque para corrigir; no término após meia-noite use a data seguinte.", "The current date and time are filled in. Tap to correct; when ending after midnight, use the next date.")
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The date can be changed only when closing. The check inside onClick repeats
                    // the enabled guard.
                    TextButton(enabled = closing, onClick = {
                        if (closing) DatePickerDialog(context, { _, year, month, day ->
                            timestamp = time.withDayOfMonth(1).withYear(year).withMonth(month + 1).withDayOfMonth(day)
                                .toInstant().toEpochMilli()
                        }, time.year, time.monthValue - 1, time.dayOfMonth).apply {
                            // The maximum date is read when the picker opens, so future dates
                            // cannot be chosen.
                            datePicker.maxDate = System.currentTimeMillis()
                        }.show()
                    }) { DateButtonLabel(time) }
                    TextButton(onClick = {
                        TimePickerDialog(context, { _, hour, minute ->
                            timestamp = time.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
                                .toInstant().toEpochMilli()
                        }, time.hour, time.minute, true).show()
                    }) { TimeButtonLabel(time) }
                }
                if (closing) {
                    RefinedResult(t("Km rodados", "Distance driven"), distance?.let { DisplayAmounts.distance(it, 2) } ?: "—", true)
                }
                if (duration != null) RefinedResult(
                    t("Tempo de trabalho", "Work time"),
                    "${duration / 60_000 / 60}h${((duration / 60_000) % 60).toString().padStart(2, '0')}m",
                    true
                )
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = { TextButton(onClick = { error = onConfirm(value, timestamp) ?: "" }) { ConfirmLabel(closing, en) } },
        dismissButton = { TextButton(onClick = onDismiss) { DismissLabel(en) } }
    )
}

@Composable
private fun NumericLabel(title: String, required: Boolean) = Text(if (required) "$title *" else title)

@Composable
private fun NumericTrailing() = Text(if (LocalAppLanguage.current == "en") "Odometer reading." else "Leitura do hodômetro.")

@Composable
private fun NumericUnitLabel(en: Boolean) = Text("km")

@Composable
private fun DateButtonLabel(time: ZonedDateTime) = Text(time.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))

@Composable
private fun TimeButtonLabel(time: ZonedDateTime) = Text(time.format(DateTimeFormatter.ofPattern("HH:mm")))

@Composable
private fun ConfirmLabel(closing: Boolean, en: Boolean) =
    Text(if (closing) (if (en) "End" else "Encerrar") else (if (en) "Start" else "Iniciar"))

@Composable
private fun DismissLabel(en: Boolean) = Text(if (en) "Cancel" else "Cancelar")
