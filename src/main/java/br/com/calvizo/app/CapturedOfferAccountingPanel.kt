/*
 * Shows one captured decision-history offer and lets the user record it as an accepted trip. The
 * card displays the raw source values through DecisionHistoryRules, while
 * CapturedOfferAccountingRules supplies the amounts to save, the offer timestamp and whether
 * recording is allowed. Recording takes two steps: the button opens a confirmation dialog, and
 * confirming checks eligibility again before building a TripAccountingRules.Entry for
 * TripAccountingStore.save. A successful save calls onSaved, and a failure code becomes a
 * localized error message. All per-form state is keyed by owner, source id and snapshot hash, so
 * it starts over whenever any of these changes.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.launch

@Composable
fun CapturedOfferAccountingPanel(
    prefs: SharedPreferences,
    owner: String?,
    source: DecisionHistoryEntry,
    onSaved: () -> Unit
) {
    val en = LocalAppLanguage.current == "en"
    // Cached until the source key changes, whereas the timestamp and the eligibility check below
    // are recomputed on every recomposition.
    val result = remember(source) { CapturedOfferAccountingRules.result(source) }
    val at = CapturedOfferAccountingRules.timestamp(source)
    val ready = CapturedOfferAccountingRules.canRegister(source)
    // Saveable, so the id survives configuration changes, and every save attempt from this form,
    // including a retry after a failure, passes the same id.
    val formId = rememberSaveable(owner, source.id, source.snapshotHash) { mutableStateOf(UUID.randomUUID().toString()) }
    // These flags use plain remember, so an open dialog, a pending flag or an error message is
    // dropped when the activity is recreated.
    val confirm = remember(owner, source.id, source.snapshotHash) { mutableStateOf(false) }
    val saving = remember(owner, source.id, source.snapshotHash) { mutableStateOf(false) }
    val message = remember(owner, source.id, source.snapshotHash) { mutableStateOf("") }
    val shortcutNavigate = LocalPageShortcutNavigationR361.current
    val reviewRequester = remember { BringIntoViewRequester() }
    val shortcutScope = androidx.compose.runtime.rememberCoroutineScope()
    // The requester sits on the title, so the review shortcut scrolls the panel back to its top.
    Box(Modifier.fillMaxWidth().bringIntoViewRequester(reviewRequester), contentAlignment = Alignment.TopStart) {
        RefinedTitle(localized(en, "Contabilizar cartão", "Record captured offer"))
    }
    // The shortcut bar is hidden while the confirmation dialog is open. The wallet action is
    // disabled when no navigation handler is provided, and otherwise it navigates to the
    // "historico" destination.
    PageShortcutR361(
        actions = arrayOf(
        PageShortcutActionR361("review", localized(en, "Revisar valores", "Review amounts"), androidx.compose.material.icons.Icons.Outlined.FactCheck, !saving.value, onClick = { shortcutScope.launch { reviewRequester.bringIntoView() } }),
        PageShortcutActionR361("wallet", localized(en, "Carteira", "Wallet"), androidx.compose.material.icons.Icons.Outlined.AccountBalanceWallet, shortcutNavigate != null && !saving.value, onClick = { shortcutNavigate?.invoke("historico") })
    ).toList(), label = localized(en, "Ações dos cartão", "Offer actions"),
        scopeKey = "captured-one:$owner",
        visible = !confirm.value
    )
    RefinedCard {
        Text(DecisionHistoryRules.app(source.packageName) + " · " + localized(en, "Cartão capturado", "Captured offer"), style = MaterialTheme.typography.titleSmall)
        RefinedResult(localized(en, "Valor da oferta", "Offer amount"), DecisionHistoryRules.money(source.fare))
        RefinedResult(localized(en, "Km total", "Total km"), DecisionHistoryRules.distance(source.km))
        RefinedResult(localized(en, "Tempo total", "Total time"), DecisionHistoryRules.number(source.minutes) + " min")
        // A null timestamp shows the fallback label. Otherwise the epoch millis are formatted
        // day-first in the device's default time zone.
        RefinedResult(localized(en, "Data do cartão", "Offer date"), at?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")) } ?: localized(en, "Não informada", "Unavailable"))
        Text(localized(en, "A oferta será marcada como aceita.", "The offer will be marked as accepted."), style = MaterialTheme.typography.bodySmall)
    }
    if (!ready) Text(localized(en, "Oferta incompleta ou fora do prazo disponível no histórico.", "Offer is incomplete or outside the available history period."), style = MaterialTheme.typography.bodySmall)
    // This button only opens the dialog; nothing is written until the dialog's confirm action
    // runs.
    DriveMaxButton(onClick = { confirm.value = true }, enabled = ready && !saving.value, modifier = Modifier.fillMaxWidth()) { Text(localized(en, "Contabilizar aceite", "Record acceptance")) }
    if (message.value.isNotBlank()) Text(message.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    // The dialog also needs result and at to be non-null, because both go into the saved entry.
    if (confirm.value && result != null && at != null) AlertDialog(
        onDismissRequest = { confirm.value = false },
        title = { Text(localized(en, "Confirmar contabilização", "Confirm recording")) },
        text = { Text("${DisplayAmounts.money(result.fare)} · ${DisplayAmounts.distance(result.totalKm)} · ${DecisionHistoryRules.number(result.totalMin)} min\n" + localized(en, "Confirmo que aceitei esta corrida. Se estava recusada, ela passa a aceita no mesmo registro. Isso não confirma conclusão nem recebimento.", "I confirm I accepted this ride. If it was declined, the same record becomes accepted. This does not confirm completion or receipt of payment.")) },
        confirmButton = { TextButton(onClick = {
            // The offer may have expired while the dialog was open.
            if (!CapturedOfferAccountingRules.canRegister(source)) {
                // Nothing is saved on this path: the dialog closes and the user is told to reopen
                // history.
                confirm.value = false; message.value = localized(en, "O cartão não está mais disponível para contabilizar. Abra novamente o histórico.", "This offer is no longer available for recording. Reopen history.")
            } else {
                saving.value = true
                // Besides the amounts and the timestamp, the entry carries the package name, the
                // source id and the snapshot hash, which tie the record to this exact captured
                // offer.
                val saved = TripAccountingStore.save(prefs, owner, TripAccountingRules.Entry(formId.value, result, false, at, source.packageName, source.id, source.snapshotHash))
                saving.value = false
                confirm.value = false
                // Only a successful result calls onSaved. Any code not listed below falls through
                // to the generic retry message.
                if (saved.ok) onSaved() else message.value = when (saved.code) {
                    "owner_changed" -> localized(en, "Sua conta mudou. Reabra o histórico.", "Your account changed. Reopen history.")
                    "stale_offer" -> localized(en, "O cartão foi atualizado. Marque-o novamente no histórico.", "The offer changed. Select it again in history.")
                    "data_error" -> localized(en, "Não foi possível ler os registros. Os dados foram preservados.", "Unable to read records. Your data was preserved.")
                    else -> localized(en, "Não foi possível contabilizar. Confira o cartão e tente novamente.", "Unable to record the offer. Check it and try again.")
                }
            }
        }, enabled = !saving.value) { Text(localized(en, "Confirmar", "Confirm")) } },
        dismissButton = { TextButton(onClick = { confirm.value = false }) { Text(localized(en, "Cancelar", "Cancel")) } }
    )
}
