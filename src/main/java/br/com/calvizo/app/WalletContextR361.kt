/*
 * Works out the original, refunded and net amounts for a wallet row, resolves the private-trip
 * receipt target a row may open, and shows three read-only or callback-driven dialogs for
 * searching, filtering and explaining where a value came from. walletOriginAmountsR361 feeds the
 * "Amount source" dialog, and a null amount appears there as "Not confirmed" through
 * walletReceived. The dialogs keep no state of their own: they render the values passed in and
 * report every change through callbacks, so the caller owns the query, period, provider, status
 * and dismissal. Every visible label is chosen by walletText from the en flag.
 */
package br.com.calvizo.app

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/**
 * Gets its result in stages, each of which can stop early. If no source is found, all three
 * amounts are null. If the refunded value is unusable, only the original is kept. Refunded and net
 * are filled only when the stored net agrees. Example: original 5000 cents and refunded 1500 give
 * net 3500, and a stored net must convert to 3500 for all three to show.
 */
internal fun walletOriginAmountsR361(
    row: UnifiedWalletRowR342
): WalletOriginAmountsR361 {
    // A row flagged as a source conflict or with the receipt unavailable skips the lookup
    // entirely, so every amount ends up null.
    val source = if (
        row.sourceConflict || row.receiptUnavailable
    ) {
        null
    } else {
        WalletRefundRulesR359.source(row.detail)
    }
    val original = source?.let {
        WalletRefundRulesR359.money(it.originalCents)
    }
    // The Elvis return leaves the function with all amounts null when there is no source, so the
    // code below can rely on originalCents being present.
    val originalCents = source?.originalCents ?: return WalletOriginAmountsR361(
            original = null,
            refunded = null,
            net = null
        )
    // The refunded cents must lie in 0..originalCents inclusive. With an original of 5000, a
    // refund of 6000, a negative refund or a value that does not convert keeps the original and
    // drops refunded and net.
    val refundedCents = WalletRefundRulesR359.cents(
        row.detail.refundedAmount
    )?.takeIf { it in 0L..originalCents } ?: return WalletOriginAmountsR361(original, null, null)
    // Cannot go negative, because the range check above keeps refundedCents at or below
    // originalCents. A full refund gives 0.
    val netCents = originalCents - refundedCents
    val persistedNet = row.detail.netReceivedAmount
    // A stored net that is present but converts to different cents hides refunded and net, so the
    // dialog never shows figures that disagree. When no net is stored, the computed one is used.
    if (
        persistedNet != null &&
        WalletRefundRulesR359.cents(persistedNet) != netCents
    ) {
        return WalletOriginAmountsR361(original, null, null)
    }
    return WalletOriginAmountsR361(
        original = original,
        refunded = WalletRefundRulesR359.money(
            refundedCents
        ),
        net = WalletRefundRulesR359.money(
            netCents
        )
    )
}

/**
 * Returns a target only when every check passes: permission, "private_trip" eligibility, a
 * UUID-shaped trip id, and exactly one matching quote that is not deleted and passes
 * PrivateTripAgendaRules.valid. Any failure gives null. The allowed lambda may be called up to
 * twice.
 */
internal fun walletPrivateReceiptTargetR361(
    row: UnifiedWalletRowR342,
    quotes: List<PrivateTripQuote>,
    allowed: () -> Boolean
): WalletPrivateReceiptTargetR361? {
    // The || short-circuits, so when allowed() is false the eligibility rules are never evaluated.
    if (!allowed() ||
        WalletEditRulesR361.eligibility(row) != "private_trip"
    ) {
        return null
    }
    // Prefers the stored trip identity. Otherwise the "private:" prefix is stripped from the row
    // identity. An identity without that prefix passes through unchanged and must then survive the
    // UUID check.
    val tripId = row.detail.tripIdentity
        ?: row.identity.removePrefix("private:")
    if (!WalletRefundRulesR359.uuid(tripId)) return null
    // singleOrNull yields null when no quote matches and also when the id appears more than once,
    // so duplicated quote ids produce no target.
    val occurrence = quotes
        .singleOrNull { it.id == tripId }
        ?.takeIf {
            !it.deleted && PrivateTripAgendaRules.valid(it)
        }
        ?: return null
    // Permission is checked again before the target is returned.
    return if (allowed()) {
        // The target key is built as "sua_viagem:receipt:" followed by the trip id, paired with
        // the matched quote.
        WalletPrivateReceiptTargetR361(
            "sua_viagem:receipt:$tripId",
            occurrence
        )
    } else {
        null
    }
}

/**
 * Stateless search dialog. The caller holds the query and the matching count, and dismissal,
 * whether by tapping outside or pressing Close, goes to onDismiss.
 */
@Composable
internal fun WalletSearchDialogR361(
    query: String,
    count: Int,
    en: Boolean,
    onQuery: (String) -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag(
            "wallet-search-dialog-r361"
        ),
        title = {
            Text(
                walletText(
                    en,
                    "Pesquisar na Carteira",
                    "Search Wallet"
                )
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Input is cut to its first 120 characters before it reaches onQuery. The field
                // shows whatever query the caller passes back, so a caller that ignores onQuery
                // leaves the text unchanged.
                OutlinedTextField(
                    value = query,
                    onValueChange = {
                        onQuery(it.take(120))
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(
                            "wallet-search-field-r361"
                        ),
                    singleLine = true,
                    label = {
                        Text(
                            walletText(
                                en,
                                "Plataforma, identificação, status ou valor",
                                "Platform, identifier, status or amount"
                            )
                        )
                    }
                )
                // The count comes from the caller as given. The label only says that it reflects
                // the current period and filters.
                Text(
                    walletText(
                        en,
                        "$count registro(s) no período e filtros atuais.",
                        "$count record(s) in the current period and filters."
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(
                    walletText(en, "Fechar", "Close")
                )
            }
        }
    )
}

/**
 * Every chip, date and filter change is sent to the caller as soon as it happens. The "Apply"
 * button only calls onDismiss, so closing the dialog in any way keeps the changes already
 * reported.
 */
@Composable
internal fun WalletFiltersDialogR361(
    kind: FinancialPeriodKind,
    day: LocalDate,
    provider: String,
    status: UnifiedWalletFilterR342,
    en: Boolean,
    onPeriod: (
        FinancialPeriodKind,
        LocalDate
    ) -> Unit,
    onProvider: (String) -> Unit,
    onStatus: (UnifiedWalletFilterR342) -> Unit,
    onDismiss: () -> Unit
) {
    // Read during composition because the date picker is built inside a click lambda, where the
    // composition local cannot be read.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag(
            "wallet-filters-dialog-r361"
        ),
        title = {
            Text(
                walletText(
                    en,
                    "Filtros da Carteira",
                    "Wallet filters"
                )
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(
                    12.dp
                )
            ) {
                // Period chips share the row width equally.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(
                        5.dp
                    )
                ) {
                    // One chip per FinancialPeriodKind entry. Selecting a chip reports the new
                    // kind with the current day unchanged.
                    FinancialPeriodKind.entries.forEach { item ->
                        FilterChip(
                            selected = kind == item,
                            onClick = {
                                onPeriod(item, day)
                            },
                            modifier = Modifier.weight(1f),
                            label = {
                                Text(
                                    walletFilterChipLabel(
                                        item,
                                        en
                                    )
                                )
                            }
                        )
                    }
                }
                // DatePickerDialog uses zero-based months while LocalDate uses 1..12. A March day
                // is passed in as month 2, and a picked month 2 comes back as LocalDate month 3.
                // The current period kind is kept with the new date.
                DriveMaxOutlinedButton(
                    onClick = {
                        DatePickerDialog(
                            context,
                            { _, year, month, selected ->
                                onPeriod(
                                    kind,
                                    LocalDate.of(
                                        year,
                                        month + 1,
                                        selected
                                    )
                                )
                            },
                            day.year,
                            day.monthValue - 1,
                            day.dayOfMonth
                        ).show()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(
                            "wallet-filter-date-r361"
                        ),
                    content = {
                        walletFilterDateLabel(day, en)
                    }
                )
                // Provider and status selection are handled by WalletFiltersR342, which receives
                // the same callbacks unchanged.
                WalletFiltersR342(
                    provider = provider,
                    status = status,
                    en = en,
                    onProvider = onProvider,
                    onStatus = onStatus
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(
                    walletText(en, "Aplicar", "Apply")
                )
            }
        }
    )
}

/**
 * Read-only breakdown of one row: the source label, the receipt phase for private trips, the
 * amounts from walletOriginAmountsR361, the dates, and messages about editing and deletion.
 * Nothing here changes the row. Its only callback is onDismiss.
 */
@Composable
internal fun WalletOriginDialogR361(
    row: UnifiedWalletRowR342,
    en: Boolean,
    canDelete: Boolean,
    onDismiss: () -> Unit
) {
    val detail = row.detail
    // A row counts as private either by its identity prefix or by its package name, so either
    // marker alone is enough.
    val private = row.identity.startsWith("private:") ||
        detail.packageName == "drivemax.private"
    val editability = WalletEditRulesR361.eligibility(row)
    val amounts = walletOriginAmountsR361(row)
    // The first matching branch wins, so the order matters. A private row gets the private label
    // even if it is also a manual entry, and a manual entry outranks a linked card with a
    // completed receipt.
    val source = when {
        private -> walletText(
            en,
            "Sua Viagem · recebimento particular",
            "Your Trip · private receipt"
        )
        detail.manualEntry == true -> walletText(
            en,
            "Lançamento manual",
            "Manual entry"
        )
        // Requires both a snapshot decision and a completed detail. A linked card without
        // completion falls through to the later branches.
        row.snapshotDecision != null &&
            detail.completed -> walletText(
            en,
            "Cartão vinculado + recebimento conferido",
            "Linked offer card + confirmed receipt"
        )
        detail.source ==
            FinancialRecordSource.FINANCIAL_RECORD -> {
            walletText(
                en,
                "Registro financeiro",
                "Financial record"
            )
        }
        else -> walletText(
            en,
            "Cartão de oferta · sem recebimento confirmado",
            "Offer card · no confirmed receipt"
        )
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag(
            "wallet-origin-dialog-r361"
        ),
        title = {
            Text(
                walletText(
                    en,
                    "Origem do valor",
                    "Amount source"
                )
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(
                    10.dp
                )
            ) {
                Text(
                    FinancialPeriodPresentation.provider(
                        detail,
                        en
                    ),
                    fontWeight = FontWeight.Bold
                )
                WalletValueR342(
                    walletText(en, "Fonte", "Source"),
                    source
                )
                // The phase row appears only for private rows. Other rows skip it, because
                // receiptPhase is shown only in this branch.
                if (private) {
                    WalletValueR342(
                        walletText(
                            en,
                            "Etapa do recebimento",
                            "Receipt phase"
                        ),
                        when (detail.receiptPhase) {
                            PrivateTripPaymentPhaseR354
                                .ADVANCE -> {
                                walletText(
                                    en,
                                    "Adiantamento",
                                    "Advance"
                                )
                            }
                            PrivateTripPaymentPhaseR354
                                .SETTLEMENT -> {
                                walletText(
                                    en,
                                    "Acerto final",
                                    "Final settlement"
                                )
                            }
                            // A private receipt with no recorded phase is labelled as a previous
                            // receipt, not as an advance or a settlement.
                            null -> walletText(
                                en,
                                "Recebimento particular anterior",
                                "Previous private receipt"
                            )
                        }
                    )
                }
                WalletValueR342(
                    walletText(
                        en,
                        "Ofertado original",
                        "Original offered amount"
                    ),
                    walletMoneyR342(
                        row.offeredAmount,
                        en
                    )
                )
                WalletValueR342(
                    walletText(
                        en,
                        "Recebido original",
                        "Original receipt"
                    ),
                    walletReceived(en, amounts.original)
                )
                // The refunded amount is shown negated, both in its text and as the delta, so 15.0
                // appears as -15.0. A null refund stays null and reads "Not confirmed".
                WalletValueR342(
                    walletText(
                        en,
                        "Devolvido",
                        "Refunded"
                    ),
                    walletReceived(
                        en,
                        amounts.refunded?.let { -it }
                    ),
                    delta = amounts.refunded
                        ?.let { -it },
                    emphasized = true
                )
                WalletValueR342(
                    walletText(
                        en,
                        "Líquido recebido",
                        "Net received"
                    ),
                    walletReceived(
                        en,
                        amounts.net
                    )
                )
                WalletValueR342(
                    walletText(
                        en,
                        "Data da oferta",
                        "Offer date"
                    ),
                    walletDate(
                        en,
                        detail.offeredAt
                    )
                )
                // Prefers the row's receivedAt and falls back to the detail's completedAt. When
                // both are missing or not positive, walletDate shows "Not recorded".
                WalletValueR342(
                    walletText(
                        en,
                        "Data do recebimento",
                        "Receipt date"
                    ),
                    walletDate(
                        en,
                        row.receivedAt
                            ?: detail.completedAt
                    )
                )
                HorizontalDivider()
                WalletValueR342(
                    walletText(
                        en,
                        "Alteração",
                        "Editing"
                    ),
                    WalletEditRulesR361.message(
                        editability,
                        en
                    )
                )
                // Checked in order. canDelete overrides everything else, a private row then always
                // shows the full-refund requirement, and only after that does a positive refunded
                // amount pick the partial-refund message.
                WalletValueR342(
                    walletText(
                        en,
                        "Exclusão",
                        "Deletion"
                    ),
                    when {
                        canDelete -> walletText(
                            en,
                            "Disponível após a confirmação da exclusão.",
                            "Available after confirming deletion."
                        )
                        private -> walletText(
                            en,
                            "Exige estorno integral de todos os recebimentos da viagem.",
                            "Requires a full refund of every receipt for this trip."
                        )
                        // Any refundedAmount above 0.0 reaches this branch only when deletion is
                        // not allowed and the row is not private. A zero refund falls to the
                        // generic review message.
                        detail.refundedAmount > 0.0 -> {
                            walletText(
                                en,
                                "O recebido ainda não está integralmente estornado.",
                                "The receipt has not been fully refunded."
                            )
                        }
                        else -> walletText(
                            en,
                            "Seleção ou origem exige conferência antes de excluir.",
                            "Selection or source requires review before deletion."
                        )
                    }
                )
                Text(
                    walletText(
                        en,
                        "Consulta de leitura. Valores de oferta e imagens não são alterados aqui.",
                        "Read-only view. Offer values and images are not edited here."
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(
                    walletText(en, "Fechar", "Close")
                )
            }
        }
    )
}

/**
 * Picks the English or the Portuguese text from the en flag. Every visible label in the dialogs
 * above goes through it.
 */
private fun walletText(
    en: Boolean,
    pt: String,
    english: String
): String = if (en) english else pt

/**
 * A null timestamp and any value of 0 or below both count as missing. Only positive timestamps are
 * formatted by agendaTime.
 */
private fun walletDate(
    en: Boolean,
    at: Long?
): String = at?.takeIf { it > 0L }
    ?.let(::agendaTime)
    ?: walletText(en, "Não informado", "Not recorded")

/**
 * Null amounts, including those that walletOriginAmountsR361 drops because of conflicts or
 * mismatches, read "Not confirmed". Any other value is formatted by walletMoneyR342.
 */
private fun walletReceived(
    en: Boolean,
    value: Double?
): String = value?.let {
    walletMoneyR342(it, en)
} ?: walletText(
    en,
    "Não confirmado",
    "Not confirmed"
)
