/*
 * Shows a Compose dialog for correcting a recorded ride receipt: the received amount, distance,
 * duration and receipt time. Each field is held as editable text (or epoch millis) in state tied
 * to the receipt. On every recomposition the fields are parsed and combined with date and
 * cost-snapshot checks into one ready flag. Save works only when ready, not busy and not yet
 * submitted; it sets submitted and passes a WalletReceiptEditInputR361 to onSave. After
 * submission, or while busy, edits, the checkbox and dismissal are all ignored until a different
 * receipt resets the state.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

@Composable
fun WalletReceiptEditorR361(
    receipt: TripResult,
    label: String,
    offeredAmount: Double?,
    en: Boolean,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (WalletReceiptEditInputR361) -> Unit,
) {
    // Picks the Portuguese or English text by the en flag; every visible label goes through it.
    fun t(pt: String, english: String): String = if (en) english else pt

    // Plain decimal text, with a comma separator for Portuguese.
    fun plain(value: Double): String {
        // stripTrailingZeros plus toPlainString avoids both trailing zeros and scientific
        // notation: 12.50 gives "12.5", and 100.0 becomes 1E+2 after stripping but prints as
        // "100"; in Portuguese "12.5" becomes "12,5".
        val s = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
        return if (en) s else s.replace('.', ',')
    }

    // Keying remember on receipt resets all fields, the checkbox and submitted when a different
    // receipt is passed; otherwise edits survive recomposition.
    var amount by remember(receipt) { mutableStateOf(plain(receipt.fare)) }
    var km by remember(receipt) { mutableStateOf(plain(receipt.totalKm)) }
    var minutes by remember(receipt) { mutableStateOf(plain(receipt.totalMin)) }
    // A missing completedAt becomes 0, which fails the 1.. range below and makes the date picker
    // start empty.
    var receivedAt by remember(receipt) { mutableLongStateOf(receipt.completedAt ?: 0L) }
    var confirmed by remember(receipt) { mutableStateOf(false) }
    var submitted by remember(receipt) { mutableStateOf(false) }
    // Parsed fresh from the current text on every recomposition; null cents marks an invalid
    // amount, with the reason in issue.
    val money = FinanceMoneyR325.parse(amount)
    val distance = WorkdayRules.number(km)
    val duration = WorkdayRules.number(minutes)
    // Allows one minute ahead of the device clock, recomputed on each recomposition.
    val futureLimit = System.currentTimeMillis() + 60_000L
    // Example: with acceptedAt 1000, a receivedAt of 900 is rejected and 1000 is accepted; 0
    // always fails.
    val completedValid = receivedAt in 1..futureLimit &&
        (receipt.acceptedAt == null || receivedAt >= receipt.acceptedAt)
    // Blocks saving when a cost is configured but the recorded per-km cost is null, NaN, infinite
    // or negative.
    val missingCostBlocked = receipt.costConfigured &&
        receipt.costPerKmUsed?.takeIf { it.isFinite() && it >= 0.0 } == null
    // All conditions must hold, including the ticked checkbox, so an unconfirmed but otherwise
    // valid edit cannot be saved.
    val ready = money.cents != null && distance != null && distance > 0.0 &&
        duration != null && duration > 0.0 && completedValid && confirmed && !missingCostBlocked
    AlertDialog(
        onDismissRequest = { if (!busy && !submitted) onDismiss() },
        title = {
            Text(t("Alterar recebimento", "Edit receipt"))
        },
        text = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                CompactLabelR349(label, Modifier, label)
                // The offered amount is shown read-only; nothing in this dialog changes it.
                WalletValueR342(
                    t("Ofertado preservado", "Preserved offer amount"),
                    walletMoneyR342(offeredAmount, en),
                )
                Column(Modifier.testTag("wallet-edit-amount-r361")) {
                    // The change callback is ignored while busy or after submission, freezing the
                    // amount field.
                    RefinedDecimal(
                        t("Valor recebido · R$", "Received amount · BRL"),
                        amount,
                        { if (!busy && !submitted) amount = it },
                        t(
                            "Valor efetivamente recebido nesta corrida. Não altera o ofertado.",
                            "Amount actually received for this ride. Does not edit the offered amount.",
                        ),
                        format = RefinedNumberFormat.MONEY,
                        simple = true,
                    )
                }
                // Distance and minutes share the row equally through weight(1f).
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f).testTag("wallet-edit-km-r361")) {
                        // The error shows whenever the parsed distance is null or not above zero,
                        // matching the ready check.
                        RefinedDecimal(
                            t("Percurso · km", "Distance · km"),
                            km,
                            { if (!busy && !submitted) km = it },
                            t(
                                "Distância real da corrida. O custo por km original, quando registrado, é preservado.",
                                "Actual ride distance. The original cost per km, when recorded, is preserved.",
                            ),
                            error = if (distance != null && distance > 0.0) null else
                                t("Informe km maiores que zero.", "Enter distance greater than zero."),
                            simple = true,
                        )
                    }
                    Column(Modifier.weight(1f).testTag("wallet-edit-minutes-r361")) {
                        // Same rule as distance: the error appears while the parsed minutes are
                        // null or zero or less.
                        RefinedDecimal(
                            t("Duração · min", "Duration · min"),
                            minutes,
                            { if (!busy && !submitted) minutes = it },
                            t(
                                "Duração real em minutos. Os dados da Jornada não são alterados.",
                                "Actual duration in minutes. Workday records are not edited.",
                            ),
                            format = RefinedNumberFormat.MINUTES,
                            error = if (duration != null && duration > 0.0) null else
                                t("Informe minutos maiores que zero.", "Enter minutes greater than zero."),
                            simple = true,
                        )
                    }
                }
                // Passes null instead of 0 so an unset time shows as empty.
                AgendaDateTimeField(
                    t("Data e hora do recebimento", "Receipt date and time"),
                    receivedAt.takeIf { it > 0L },
                    { if (!busy && !submitted) receivedAt = it },
                )
                // Only present when the amount text failed to parse; the message is localised by
                // FinanceMoneyR325.
                money.issue?.let {
                    Text(FinanceMoneyR325.message(it, en), color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall)
                }
                // Driven by the same completedValid check that gates Save.
                if (!completedValid) {
                    Text(
                        t(
                            "Confira a data: após o aceite e sem data futura.",
                            "Check the date: after acceptance and not in the future.",
                        ),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Explains why Save stays disabled when the stored per-km cost is unusable.
                if (missingCostBlocked) {
                    Text(
                        WalletEditRulesR361.message("missing_cost_snapshot", en),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    t(
                        "A oferta, a imagem e o custo por km registrado permanecem preservados. Esta alteração corrige o mesmo recebimento.",
                        "The offer, image and recorded cost per km remain unchanged. This change corrects the same receipt.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Top alignment keeps the checkbox beside the first line when the text wraps.
                Row(verticalAlignment = Alignment.Top) {
                    // Disabled and guarded together, so a click cannot change confirmation after
                    // submission.
                    Checkbox(
                        checked = confirmed,
                        onCheckedChange = { if (!busy && !submitted) confirmed = it },
                        modifier = Modifier.testTag("wallet-edit-confirmed-r361"),
                        enabled = !busy && !submitted,
                    )
                    Text(
                        t(
                            "Conferi o valor efetivamente recebido e os dados da corrida.",
                            "I checked the amount actually received and the ride details.",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val cents = money.cents
                    if (ready && !busy && !submitted && cents != null && distance != null && duration != null) {
                        // Set before calling onSave so a second tap cannot save twice; it also
                        // locks every input and the dismiss paths.
                        submitted = true
                        // Cents are converted back to an amount by WalletRefundRulesR359; the
                        // arguments go in the order amount, time, distance, duration.
                        onSave(WalletReceiptEditInputR361(WalletRefundRulesR359.money(cents), receivedAt, distance, duration))
                    }
                },
                enabled = ready && !busy && !submitted,
            ) { Text(t("Salvar", "Save")) }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy && !submitted) { Text(t("Cancelar", "Cancel")) } },
        modifier = Modifier.testTag("wallet-edit-dialog-r361"),
    )
}
