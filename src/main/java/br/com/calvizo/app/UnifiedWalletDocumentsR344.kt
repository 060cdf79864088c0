/*
 * Builds a driver wallet document from a financial period report and its decision history, then
 * renders that document as print lines, an xlsx workbook or semicolon-separated CSV. wallet()
 * first checks the chosen details against the report, then lays them out as ride rows. With an
 * explicit selection the result is a single rides sheet. Otherwise it is a summary sheet, the
 * second sheet from FinancialReportDocument.sheets and a rides sheet. The three renderers read
 * only the document's sheets, in order, so each can take any wallet() result.
 */
package br.com.calvizo.app

import java.math.BigDecimal

object UnifiedWalletDocumentsR344 {
    fun wallet(
        report: FinancialPeriodReport,
        decisions: List<DecisionHistoryEntry>,
        selection: List<FinancialPeriodDetail>? = null,
        filter: FinancialReportFilter = FinancialReportFilter.ALL,
        english: Boolean = false
    ): DriverDocumentR344 {
        // Presentation rows for every report detail, looked up later by identity and by full
        // equality with the detail they describe.
        val rows = UnifiedWalletPresentationR342.build(report, decisions)
        // Refund metadata changes the ride ordering, the receipt chosen for each ride and the
        // summary layout, and it adds a refund-entry count.
        val refundAware = FinancialPeriodPresentation.hasRefundMetadata(report)
        // An explicit selection keeps the caller's order and ignores the filter. Filtered rows are
        // re-sorted only when the report carries refund metadata.
        val details = (
            selection ?: FinancialPeriodPresentation.rows(report, filter)
        ).let { source ->
            if (selection != null || !refundAware) source else {
                source.sortedWith(
                    compareBy<FinancialPeriodDetail> {
                        // The sort key is the first non-null of completion, acceptance and offer
                        // times, so a ride with completedAt null and acceptedAt 100 sorts before
                        // one completed at 200. Rides with no time go last, and identity breaks
                        // ties.
                        it.completedAt ?: it.acceptedAt ?: it.offeredAt ?: Long.MAX_VALUE
                    }.thenBy { detail -> detail.identity }
                )
            }
        }
        // A repeated identity fails here with IllegalArgumentException. Without this check, the
        // associate below would silently keep only the last of the duplicates.
        require(details.map { it.identity }.distinct().size == details.size)
        // The allowed sources are the report details plus the originals referenced by refund
        // entries, with equal entries merged so each appears once.
        val exactSource = (report.details + report.details
            .filter { it.adjustmentKind == "refund" }
            .mapNotNull { it.refundOriginal })
            .distinct()
        details.forEach { detail ->
            val source = exactSource.singleOrNull { it.identity == detail.identity }
            require(source == detail) { "Selection changed" }
        }
        // Only details without an adjustment kind get a presentation row. rows.single throws if no
        // row, or more than one, matches both identity and detail.
        val detailRows = details.filter { it.adjustmentKind == null }.associate {
            val row = rows.single { item -> item.identity == it.identity && item.detail == it }
            it.identity to row
        }
        val table = buildList {
            add(FinancialReportDocument.Row("DRIVEMAX", style = 1))
            add(
                FinancialReportDocument.Row(
                    english.localized("Período", "Period"),
                    FinancialPeriodPresentation.periodLabel(report, english)
                )
            )
            add(
                FinancialReportDocument.Row(
                    english.localized("Fuso", "Time zone"),
                    report.range.zone.id
                )
            )
            add(
                FinancialReportDocument.Row(
                    english.localized("Seleção", "Selection"),
                    if (selection == null) FinancialPeriodPresentation.filterLabel(filter, english)
                    else english.localized(
                        "${details.size} registro(s)", "${details.size} record(s)"
                    )
                )
            )
            // The index counts refund entries too, so a ride, a refund and a ride are numbered 1,
            // 2 and 3.
            details.forEachIndexed { index, detail ->
                if (detail.adjustmentKind == "refund") {
                    add(
                        FinancialReportDocument.Row(
                            english.localized("Estorno ", "Refund ") +
                                "${index + 1} · " +
                                FinancialPeriodPresentation.provider(detail, english),
                            style = 2
                        )
                    )
                    // The correction date and previous decision are left out of refund entries,
                    // and reference and linked-receipt values are marked literal.
                    FinancialPeriodPresentation.detailFields(detail, report, english)
                        .filterNot {
                            it.first in setOf(
                                "Data da correção",
                                "Correction date",
                                "Escolha anterior",
                                "Previous decision"
                            )
                        }
                        .forEach { (label, value) ->
                            add(
                                FinancialReportDocument.Row(
                                    label,
                                    value,
                                    literal = label in setOf(
                                        "Referência",
                                        "Reference",
                                        "Recebimento vinculado",
                                        "Linked receipt"
                                    )
                                )
                            )
                        }
                    // A refund entry ends here, so it gets none of the offered, receipt or event
                    // rows below.
                    return@forEachIndexed
                }
                // Every detail reaching this point has no adjustment kind unless it has one other
                // than refund. Such a detail has no entry in detailRows, and this check throws
                // IllegalStateException.
                val row = checkNotNull(detailRows[detail.identity])
                add(
                    FinancialReportDocument.Row(
                        "${index + 1} · ${FinancialPeriodPresentation.provider(row.detail, english)}",
                        style = 2
                    )
                )
                add(
                    FinancialReportDocument.Row(
                        english.localized("Ofertado", "Offered"),
                        row.offeredAmount.money() ?: english.localized("Não informado", "Not recorded")
                    )
                )
                // A ride completed outside the range shows no period receipt. With refund
                // metadata, a confirmed receipt shows the original received amount, falling back
                // to the fare. Otherwise the presentation row's received amount is used.
                val periodReceipt = when {
                    !report.range.contains(detail.completedAt) -> null
                    refundAware && row.receivedConfirmed ->
                        detail.originalReceivedAmount ?: detail.fare
                    else -> row.receivedAmount
                }
                add(
                    FinancialReportDocument.Row(
                        english.localized(
                            "Recebido confirmado no período",
                            "Confirmed receipt in period"
                        ),
                        periodReceipt.money()
                            ?: english.localized(
                                "Sem recebimento confirmado no período",
                                "No confirmed receipt in period"
                            )
                    )
                )
                // The gross amount is dropped because the period receipt row above already shows
                // the money for this ride.
                FinancialPeriodPresentation.detailFields(row.detail, report, english)
                    .filterNot {
                        it.first in setOf(
                            "Valor bruto",
                            "Gross amount",
                            "Data da correção",
                            "Correction date",
                            "Escolha anterior",
                            "Previous decision"
                        )
                    }
                    .forEach { (label, value) ->
                        add(
                            FinancialReportDocument.Row(
                                label,
                                value,
                                literal = label in setOf(
                                    "Referência",
                                    "Reference",
                                    "Recebimento vinculado",
                                    "Linked receipt"
                                )
                            )
                        )
                    }
                // The event row appears only when a lifecycle state exists. An unlabelled state is
                // printed as its raw value.
                row.lifecycleState?.let {
                    add(FinancialReportDocument.Row(
                        english.localized("Evento", "Event"),
                        OfferOutcomeRules.label(it, english) ?: it
                    ))
                }
            }
            // The count covers ride details only. Refund entries are counted on their own row
            // below.
            add(
                FinancialReportDocument.Row(
                    english.localized("Quantidade de registros", "Record count"),
                    detailRows.size.toString(),
                    style = 3
                )
            )
            if (refundAware) {
                add(
                    FinancialReportDocument.Row(
                        english.localized("Lançamentos de estorno", "Refund entries"),
                        details.count { it.adjustmentKind == "refund" }.toString()
                    )
                )
                add(
                    FinancialReportDocument.Row(
                        english.localized(
                            "Devolvido acumulado e líquido do recebimento consideram todas as datas; não substituem o caixa do período. Cada estorno entra no caixa somente na data registrada e não acrescenta corrida, KM, tempo ou custo.",
                            "Cumulative refunds and receipt net include all dates; they do not replace period cash. Each refund affects cash only on its recorded date and adds no ride, KM, time or cost."
                        )
                    )
                )
            }
            add(
                FinancialReportDocument.Row(
                    english.localized(
                        "Aceite não confirma recebimento. Valores recebidos são confirmados pelo motorista.",
                        "Acceptance does not confirm receipt. Received amounts are driver-confirmed."
                    )
                )
            )
        }
        val title = english.localized("Carteira", "Wallet")
        // A selection yields a single sheet with no summary and no workday sheet.
        val sheets = if (selection != null) {
            listOf(
                FinancialReportDocument.Sheet(
                    english.localized("Corridas selecionadas", "Selected rides"),
                    table
                )
            )
        } else {
            // Money totals are trusted only when the history is whole, has no duplicate rows and
            // has no missing fares. Otherwise they print as not recorded.
            val completeSummary = !report.financialHistoryPartial &&
                report.duplicateFinancialRows == 0 &&
                report.completedTotals.missingFares == 0
            val summary = buildList {
            add(FinancialReportDocument.Row("DRIVEMAX", style = 1))
            add(
                FinancialReportDocument.Row(
                    english.localized("Período", "Period"),
                    FinancialPeriodPresentation.periodLabel(report, english)
                )
            )
            add(
                FinancialReportDocument.Row(
                    english.localized("Fuso", "Time zone"),
                    report.range.zone.id
                )
            )
            add(
                FinancialReportDocument.Row(
                    english.localized("Seleção", "Selection"),
                    FinancialPeriodPresentation.filterLabel(filter, english)
                )
            )
            // A null value here also suppresses the workday profit row below, even when workday
            // totals exist.
            val received = report.completedTotals.knownGross.takeIf { completeSummary }
            val workday = report.workdays?.total
            if (refundAware) {
                val credits = report.completedRows.filter { it.adjustmentKind == null }
                val debits = report.completedRows.filter { it.adjustmentKind == "refund" }
                // The sum is null if any item lacks a fare or the summary is incomplete, and an
                // empty list sums to 0.0. Adding through BigDecimal makes 0.1 plus 0.2 give 0.3
                // instead of a binary rounding residue.
                fun sumFares(items: List<FinancialPeriodDetail>): Double? {
                    val values = items.mapNotNull(FinancialPeriodDetail::fare)
                    return values.takeIf { it.size == items.size && completeSummary }
                        ?.fold(BigDecimal.ZERO) { sum, value ->
                            sum + BigDecimal.valueOf(value)
                        }?.toDouble()
                }
                add(
                    FinancialReportDocument.Row(
                        english.localized(
                            "Recebido original no período",
                            "Original receipts in period"
                        ),
                        sumFares(credits).money()
                            ?: english.localized("Não informado", "Not recorded")
                    )
                )
                // The refund sum is negated before formatting, and a null result stays null and
                // shows as not recorded.
                add(
                    FinancialReportDocument.Row(
                        english.localized(
                            "Devolvido no período",
                            "Refunded in period"
                        ),
                        sumFares(debits)?.unaryMinus().money()
                            ?: english.localized("Não informado", "Not recorded")
                    )
                )
                add(
                    FinancialReportDocument.Row(
                        english.localized(
                            "Recebido líquido no período",
                            "Net receipts in period"
                        ),
                        received.money()
                            ?: english.localized("Não informado", "Not recorded"),
                        style = 3
                    )
                )
            } else {
                add(
                    FinancialReportDocument.Row(
                        english.localized("Recebido confirmado", "Confirmed receipts"),
                        received.money()
                            ?: english.localized("Não informado", "Not recorded"),
                        style = 3
                    )
                )
            }
            // Profit needs both a trusted receipt total and a workday total.
            add(
                FinancialReportDocument.Row(
                    english.localized("Lucro estimado da jornada", "Estimated workday profit"),
                    (if (received != null) workday?.net else null).money()
                        ?: english.localized("Não informado", "Not recorded")
                )
            )
            // The offered total is worked out from the report together with the presentation rows
            // built above.
            add(
                FinancialReportDocument.Row(
                    english.localized("Ofertado nas aceitas", "Offered on accepted rides"),
                    UnifiedWalletPresentationR342.offeredAcceptedAmount(report, rows).money()
                        ?: english.localized("Não informado", "Not recorded")
                )
            )
            add(
                FinancialReportDocument.Row(
                    english.localized("Recebimentos registrados", "Recorded receipts"),
                    report.completed.toString()
                )
            )
            // The expense is shown whenever workday totals exist, even when the money summary is
            // incomplete.
            add(
                FinancialReportDocument.Row(
                    english.localized("Gasto estimado da jornada", "Estimated workday expense"),
                    workday?.cost.money()
                        ?: english.localized("Não informado", "Not recorded")
                )
            )
            // Each warning becomes its own notice row, in the order given.
            FinancialPeriodPresentation.warnings(report, english).forEach {
                add(
                    FinancialReportDocument.Row(
                        english.localized("Atenção", "Notice"),
                        it
                    )
                )
            }
            add(
                FinancialReportDocument.Row(
                    english.localized(
                        "Filtros da lista não alteram o resumo do período.",
                        "List filters do not alter the period summary."
                    )
                )
            )
        }
            // Incomplete money data: blank the workday amount before building the workday sheet.
            val safeReport = if (completeSummary) report else report.copy(
                workdays = report.workdays?.copy(
                    days = report.workdays.days.map { day -> day.copy(revenue = null) },
                    total = report.workdays.total.copy(revenue = null)
                )
            )
            // Index 1 takes the second sheet built from safeReport, so workday revenue is blank
            // when the summary is incomplete. The call throws if fewer than two sheets come back.
            listOf(
                FinancialReportDocument.Sheet(
                    english.localized("Resumo", "Summary"),
                    summary
                ),
                FinancialReportDocument.sheets(safeReport, filter, english)[1],
                FinancialReportDocument.Sheet(english.localized("Corridas", "Rides"), table)
            )
        }
        // The filename joins the string forms of the range start and inclusive end and has no
        // extension.
        return DriverDocumentR344(
            title = title,
            filename = "DriveMax_${report.range.start}_${report.range.endInclusive}",
            sheets = sheets
        )
    }

    /**
     * Each sheet opens with an empty line and its title in upper case. A row whose value is blank
     * prints its label alone.
     */
    fun printLines(document: DriverDocumentR344): List<String> =
        document.sheets.flatMap { sheet ->
            listOf("", sheet.title.uppercase()) + sheet.rows.map {
                if (it.value.isBlank()) it.label else "${it.label}: ${it.value}"
            }
        }

    /** The document as a workbook: one worksheet per sheet, label and value columns. */
    fun excel(document: DriverDocumentR344): ByteArray =
        XlsxWorkbookR344.bytes(document.sheets.map { sheet -> sheet.title to sheet.rows.map { listOf(it.label, it.value) } })

    fun csv(document: DriverDocumentR344): String = buildString {
        // The byte order mark lets spreadsheet programs detect UTF-8, so the accented header and
        // labels display correctly.
        append('\uFEFF')
        append("\"Seção\";\"Item\";\"Valor\"\r\n")
        // Each row carries its sheet title in the first column, so all sheets share one flat table
        // with CRLF line endings.
        document.sheets.forEach { sheet ->
            sheet.rows.forEach { row ->
                append(sheet.title.cell())
                append(';')
                append(row.label.cell())
                append(';')
                append(row.value.cell())
                append("\r\n")
            }
        }
    }

    // Values a spreadsheet would read as formulas get a leading apostrophe.
    private fun String.cell(): String = (
        if (trimStart().firstOrNull() in setOf('=', '+', '-', '@'))
            "'$this"
        else
            this
        ).replace("\"", "\"\"").let { "\"$it\"" }

    /**
     * A null amount stays null, so callers can fall back to a localized "not recorded" text with
     * the elvis operator.
     */
    private fun Double?.money(): String? = this?.let { DisplayAmounts.money(it) }

    /**
     * A true receiver selects the English text. False selects Portuguese.
     */
    private fun Boolean.localized(pt: String, en: String): String = if (this) en else pt
}
