/*
 * Renders one quote as a row of a records list inside the caller's Column, reading state that the
 * caller owns and shares. The checkbox edits the shared selection set, while the text column and
 * the button hand the quote to onOpen. The kind state picks the source of the time and the amount:
 * receipt confirmations and period totals, or the quote's own schedule and grouped entries. Both
 * MutableState fields are read during composition, so writes to them from elsewhere recompose this
 * row.
 */
package br.com.calvizo.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow

private class PrivateTripRecordRow(
    private val relevant: Map<String, List<PrivateTripEntry>>,
    private val q: PrivateTripQuote,
    private val en: Boolean,
    private val periodReceipts: PrivateTripReceiptPeriodR355,
    private val grouped: Map<String, List<PrivateTripEntry>>,
    private val onOpen: (PrivateTripQuote, Boolean) -> Unit,
    private val finalized: Set<String>,
    private val selected: MutableState<Set<String>>,
    private val kind: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Selection is keyed by quote id, so rows that share an id tick and untick together.
            Checkbox(
                checked = selected.value.contains(q.id),
                onCheckedChange = {
                    selected.value = if (it) {
                        // A new set is built and assigned, not mutated in place, which is what
                        // lets the MutableState notify readers; adding an id already present or
                        // removing an absent one leaves the set equal.
                        selected.value + q.id
                    } else {
                        selected.value - q.id
                    }
                },
            )
            Column(
                Modifier.weight(1f).clickable(enabled = !q.deleted) {
                    onOpen(q, false)
                },
            ) {
                Text(
                    q.title,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    q.customer,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (q.id in finalized) {
                Icon(
                    Icons.Default.CheckCircle,
                    contentDescription = "Recebimento contabilizado",
                    tint = Color(0xFF1976D2),
                )
            }
        }
        // Receipt view shows the latest confirmation; otherwise the schedule or creation time.
        val time = if (kind.value == "receipt") {
            // In receipt mode, relevant must hold a non-empty list for this id: the !! throws on a
            // missing key, and maxOf throws on an empty list.
            val latest = relevant[q.id]!!.maxOf { it.confirmedAt }
            latest
        } else {
            q.scheduledAt ?: q.createdAt
        }
        Text(agendaTime(time), style = MaterialTheme.typography.bodySmall)
        // Quotes in legacy mode show no planned amount.
        if (q.mode != "legacy") {
            RefinedResult("Previsto", privateTripRecordsMoney(en, q.plannedAmount))
        }
        val value =
            if (kind.value == "receipt") {
                periodReceipts.amount(q.id)
            } else {
                // Net of refunds: entries of 100 with 20 refunded and 50 with 0 refunded give 130.
                // A quote with no grouped entries yields null.
                grouped[q.id]?.sumOf { it.amount - it.refundedAmount }
            }
        val label =
            if (kind.value == "receipt") {
                if (en) "Received in period" else "Recebido no período"
            } else {
                "Real recebido"
            }
        RefinedResult(label, privateTripRecordsMoney(en, value))
        if (!q.deleted) {
            TextButton({ onOpen(q, false) }) { Text("Abrir") }
        } else {
            Text(
                "Orçamento retirado ou anterior · recebimentos preservados",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
