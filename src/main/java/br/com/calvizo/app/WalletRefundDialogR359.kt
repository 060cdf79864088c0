/*
 * Records a refund that was already paid out against a wallet target and formats BRL amounts for
 * it. On every recomposition the typed text is parsed into cents by FinanceMoneyR325, checked
 * against target.remainingCents, and that result drives the net-after-refund preview, the error
 * text and the save button. The caller's busy flag and the local submitted flag both freeze
 * editing, dismissal and saving. Saving hands the cents to onSave once, and the caller decides
 * when to close the dialog.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * BigDecimal.valueOf(cents, 2) sets the decimal point two places in, so 12345 becomes 123.45. That
 * amount is then shown as Brazilian reais with pt-BR separators, or with US separators when en is
 * true.
 */
fun refundMoneyR359(cents: Long, en: Boolean = false): String {
    val locale = if (en) Locale.US else Locale.forLanguageTag("pt-BR")
    return NumberFormat.getCurrencyInstance(locale).apply {
        currency = Currency.getInstance("BRL")
    }.format(BigDecimal.valueOf(cents, 2))
}

@Composable
fun WalletRefundDialogR359(
    target: WalletRefundTargetR359,
    label: String,
    en: Boolean,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (Long) -> Unit
) {
    // Both states are keyed on target, so opening the dialog for another target clears the text
    // and unlocks saving.
    val refundAmount = remember(target) { mutableStateOf("") }
    val submitted = remember(target) { mutableStateOf(false) }
    val refundParsed = FinanceMoneyR325.parse(refundAmount.value)
    val refundCents = refundParsed.cents
    val refundError = refundParsed.issue
    // The valid range is 1 to remainingCents inclusive. With 5000 remaining, 5000 passes and 5001
    // fails.
    val refundValid = refundCents != null && refundCents > 0L && refundCents <= target.remainingCents
    // Tapping outside or pressing back does nothing while busy or after a save has been sent.
    AlertDialog(
        onDismissRequest = { if (!busy && !submitted.value) onDismiss() },
        modifier = Modifier.testTag("wallet-refund-dialog-r359"),
        title = { Text(localized(en, "Estornar valor", "Record refund")) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 430.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                CompactLabelR349(label, Modifier, label)
                WalletValueR342(
                    label = localized(en, "Disponível para estorno", "Available to refund"),
                    value = refundMoneyR359(target.remainingCents, en)
                )
                RefinedDecimal(
                    label = localized(en, "Valor devolvido · R$", "Returned amount · BRL"),
                    value = refundAmount.value,
                    onChange = { if (!busy && !submitted.value) refundAmount.value = it },
                    format = RefinedNumberFormat.MONEY,
                    simple = true
                )
                TextButton(
                    enabled = !busy && !submitted.value && target.remainingCents > 0L,
                    onClick = { refundAmount.value = FinanceMoneyR325.input(target.remainingCents, en) }
                ) {
                    Text(
                        if (en) "Use full remaining balance"
                        else "Usar saldo restante inteiro"
                    )
                }
                HorizontalDivider()
                WalletValueR342(
                    label = localized(en, "Líquido após estorno", "Net after refund"),
                    value = if (refundValid) {
                        // refundValid already required non-null cents. For example, 5000 remaining
                        // minus 1200 refunded shows 38.00.
                        refundMoneyR359(target.remainingCents - refundCents!!, en)
                    } else {
                        localized(en, "Informe o valor", "Enter amount")
                    }
                )
                Text(
                    text = localized(
                        en,
                        "Registra uma devolução já realizada.",
                        "Records a return that has already been made."
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
                // The error appears only after something is typed. A parser issue takes priority;
                // otherwise positive cents mean the limit was exceeded, and anything else means
                // the amount is zero.
                if (refundAmount.value.isNotBlank() && !refundValid) {
                    Text(
                        text = refundError?.let { FinanceMoneyR325.message(it, en) } ?: localized(
                            en,
                            if (refundCents != null && refundCents > 0L) {
                                "O valor não pode ultrapassar o recebido disponível."
                            } else {
                                "Informe um valor maior que zero."
                            },
                            if (refundCents != null && refundCents > 0L) {
                                "The amount cannot exceed the remaining receipt."
                            } else {
                                "Enter an amount greater than zero."
                            }
                        ),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (refundValid && !busy && !submitted.value) {
                        // Lock the dialog so the refund is only saved once
                        submitted.value = true
                        // submitted stays true for this target, so the dialog stays locked until
                        // the caller closes it or passes another target.
                        onSave(refundCents!!)
                    }
                },
                enabled = refundValid && !busy && !submitted.value
            ) {
                Text(if (en) "Save refund" else "Salvar estorno")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy && !submitted.value) {
                if (en) Text("Close") else Text("Fechar")
            }
        }
    )
}
