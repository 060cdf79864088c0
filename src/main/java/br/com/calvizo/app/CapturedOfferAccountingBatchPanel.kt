/*
 * Shows a batch of selected captured offers with their combined fare, distance and time, and
 * records them all as accepted after a confirmation dialog. The composable takes a snapshot of the
 * sources and builds a key from each entry's id and snapshot hash. A saveable request id and the
 * dialog, saving and message state are tied to that key and the owner.
 * CapturedOfferAccountingBatchRules.entries turns the snapshot into recordable entries or returns
 * null, and null disables recording. On confirm the entries are rebuilt with the same request id
 * and passed to TripAccountingStore.saveCapturedBatch, whose result code either picks an error
 * text or reports the added count through onSaved.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import java.util.UUID

@Composable
internal fun CapturedOfferAccountingBatchPanel(
    prefs: SharedPreferences,
    owner: String?,
    sources: List<DecisionHistoryEntry>,
    onSaved: (Int) -> Unit
) {
    // English text when the app language is English, Portuguese otherwise.
    fun t(en: Boolean, pt: String, other: String): String = if (en) other else pt

    val en = LocalAppLanguage.current == "en"
    // Copying into a new list fixes the selection while owner and sources stay the same, so the
    // totals, the cards and the save all work on one snapshot.
    val shown = remember(owner, sources) { sources.toList() }
    // Example: entry a with hash h1 and entry b with hash h2 give "a:h1|b:h2". Any change to an
    // id, a hash or the order yields a new key, which resets the state below.
    val selectionKey = shown.joinToString("|") { "${it.id}:${it.snapshotHash}" }
    // Because it is saveable, the same selection keeps its request id across recreation, so a
    // retried save carries the same id. A new owner or key draws a fresh UUID.
    val requestId by rememberSaveable(owner, selectionKey) { mutableStateOf(UUID.randomUUID().toString()) }
    // The dialog, saving and message state reset whenever the owner or selection key changes, so
    // an error from an earlier selection does not carry over to a new one.
    var confirm by remember(owner, selectionKey) { mutableStateOf(false) }
    var saving by remember(owner, selectionKey) { mutableStateOf(false) }
    var message by remember(owner, selectionKey) { mutableStateOf("") }
    // This is recomputed on every recomposition. A null result means the snapshot cannot be
    // recorded as a whole, and every total below then shows a dash.
    val entries = CapturedOfferAccountingBatchRules.entries(shown, requestId)
    val gross = entries?.sumOf { it.result.fare }
    val shortcutNavigate = LocalPageShortcutNavigationR361.current
    // It is attached to the title box so the review shortcut can scroll back to the top of the
    // panel, and bringIntoView suspends, which is why a coroutine scope is needed.
    val review = remember { BringIntoViewRequester() }
    val shortcutScope = rememberCoroutineScope()
    Box(Modifier.fillMaxWidth().bringIntoViewRequester(review)) {
        RefinedTitle(t(en, "Contabilizar cartões", "Record selected offers"))
    }
    // The shortcuts are hidden while the confirmation dialog is open and disabled while saving.
    // The wallet shortcut also needs a navigator and goes to the "historico" route.
    PageShortcutR361(
        actions = listOf(
            PageShortcutActionR361(
                id = "review",
                title = t(en, "Revisar valores", "Review amounts"),
                icon = Icons.Outlined.FactCheck,
                onClick = { shortcutScope.launch { review.bringIntoView() } },
                enabled = !saving
            ),
            PageShortcutActionR361(
                id = "wallet",
                title = t(en, "Carteira", "Wallet"),
                icon = Icons.Outlined.AccountBalanceWallet,
                onClick = { shortcutNavigate?.invoke("historico") },
                enabled = shortcutNavigate != null && !saving
            )
        ),
        label = t(en, "Ações dos cartões", "Offer actions"),
        scopeKey = "captured-batch:$owner",
        visible = !confirm
    )
    RefinedCard {
        Text(
            t(en, "${shown.size} oferta(s) selecionada(s)", "${shown.size} selected offer(s)"),
            style = MaterialTheme.typography.titleMedium
        )
        RefinedResult(
            t(en, "Valor total das ofertas", "Total offer amount"),
            gross?.let(DisplayAmounts::money) ?: "—"
        )
        RefinedResult(
            t(en, "Km total", "Total km"),
            entries?.sumOf { it.result.totalKm }?.let(DisplayAmounts::distance) ?: "—"
        )
        RefinedResult(
            t(en, "Tempo total", "Total time"),
            entries?.sumOf { it.result.totalMin }?.let { "${DecisionHistoryRules.number(it)} min" } ?: "—"
        )
        Text(
            t(en,
                "As ofertas recusadas passam para aceitas no mesmo registro. Ofertas já contabilizadas não geram outro lançamento.",
                "Declined offers become accepted in the same record. Previously recorded offers do not create another entry."
            ),
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            t(en,
                "O aceite fica pendente nas Finanças. Não confirma conclusão nem recebimento.",
                "Acceptance remains pending in Finances. It does not confirm completion or receipt of payment."
            ),
            style = MaterialTheme.typography.bodySmall
        )
    }
    // Each card shows the source entry's own fare, distance and minutes, not the values produced
    // by the rules.
    shown.forEach { entry ->
        RefinedCard {
            Text("${DecisionHistoryRules.app(entry.packageName)} · ${DecisionHistoryRules.money(entry.fare)}", style = MaterialTheme.typography.titleSmall)
            Text("${DecisionHistoryRules.distance(entry.km)} · ${DecisionHistoryRules.number(entry.minutes)} min", style = MaterialTheme.typography.bodySmall)
        }
    }
    // This is shown only when the rules reject the snapshot, which is also when the record button
    // is disabled.
    if (entries == null) {
        Text(
            t(en,
                "Selecione de 1 a 1000 ofertas distintas com dados completos e atuais. Nenhuma será contabilizada parcialmente.",
                "Select 1 to 1000 distinct offers with complete, current details. No partial selection will be recorded."
            ),
            style = MaterialTheme.typography.bodySmall
        )
    }
    // This only opens the dialog, and nothing is saved until the dialog's confirm button is
    // pressed.
    DriveMaxButton(
        { confirm = true },
        Modifier.fillMaxWidth(),
        entries != null && !saving
    ) { Text(t(en, "Contabilizar aceites", "Record acceptances")) }
    if (message.isNotBlank()) {
        Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    // Requiring entries here keeps gross non-null inside the dialog, since gross is null only when
    // entries is null.
    if (confirm && entries != null) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text(t(en, "Confirmar contabilização", "Confirm recording")) },
            text = {
                Text(
                    t(en,
                        "Confirmo que aceitei as ${shown.size} ofertas selecionadas, no total de ${DisplayAmounts.money(gross!!)}. As recusadas passam a aceitas. Nenhum recebimento ou conclusão será registrado.",
                        "I confirm accepting the ${shown.size} selected offers, totaling ${DisplayAmounts.money(gross!!)}. Declined offers become accepted. No payment receipt or completion will be recorded."
                    )
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val current = CapturedOfferAccountingBatchRules.entries(shown, requestId)
                        if (current == null) {
                            // This branch is reached when rebuilding the entries at click time
                            // with the same snapshot and request id returns null. The dialog
                            // closes and nothing is saved.
                            confirm = false
                            message = t(en,
                                "A seleção expirou ou está incompleta. Reabra o histórico.",
                                "The selection expired or is incomplete. Reopen history."
                            )
                        } else {
                            saving = true
                            // The entries rebuilt at click time, not the ones from composition,
                            // are stored under the request id fixed for this selection.
                            val result = TripAccountingStore.saveCapturedBatch(prefs, owner, current, requestId)
                            saving = false
                            confirm = false
                            // On success the added count goes to the caller. Any other code
                            // becomes an error line under the button, and unknown codes fall to
                            // the generic text saying existing records were kept.
                            if (result.ok) onSaved(result.added) else message = when (result.code) {
                                "owner_changed" -> t(en, "Sua conta mudou. Reabra o histórico.", "Your account changed. Reopen history.")
                                "duplicate_selection", "request_conflict" -> t(en,
                                    "A seleção mudou ou contém duplicidade. Reabra o histórico antes de tentar novamente.",
                                    "The selection changed or contains duplicates. Reopen history before trying again."
                                )
                                "stale_offer" -> t(en,
                                    "Uma oferta foi atualizada. Nenhuma oferta deste lote foi contabilizada. Marque os cartões novamente no histórico.",
                                    "An offer changed. No offer in this batch was recorded. Select the offers again in history."
                                )
                                "persist_failed" -> t(en,
                                    "Não foi possível confirmar a gravação. Reabra o histórico e confira os registros antes de repetir.",
                                    "Recording could not be confirmed. Reopen history and check the records before retrying."
                                )
                                else -> t(en,
                                    "Não foi possível contabilizar a seleção. Os registros existentes foram preservados; reabra o histórico.",
                                    "Unable to record the selection. Existing records were preserved; reopen history."
                                )
                            }
                        }
                    },
                    enabled = !saving
                ) { Text(t(en, "Confirmar", "Confirm")) }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text(t(en, "Cancelar", "Cancel")) } }
        )
    }
}

/**
 * Picks the English confirm label when en is true and the Portuguese one otherwise.
 */
@Composable
private fun ConfirmButtonLabel(en: Boolean) = Text(if (en) "Record" else "Contabilizar")

/**
 * Picks the English cancel label when en is true and the Portuguese one otherwise.
 */
@Composable
private fun DismissButtonLabel(en: Boolean) = Text(if (en) "Cancel" else "Cancelar")
