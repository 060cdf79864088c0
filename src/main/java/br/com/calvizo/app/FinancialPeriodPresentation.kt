/*
 * Turns a FinancialPeriodReport into display text in Portuguese or English: label–value pairs,
 * warning strings, a printable list of lines and a semicolon-separated CSV. Small formatters
 * (money, number, distance, minutes, timestamp, choice, grade) turn nulls, non-finite numbers and
 * unknown codes into fixed fallback text. status, provider and detailFields use these formatters
 * to build each row's fields. printLines and csv walk the same sequence: header, summary, optional
 * workday section, warnings, filtered rows and closing notes. Positional constants index into the
 * lists from detailFields and summary, so the order of those lists is part of the contract.
 * hasRefundMetadata is checked across the whole report and, when true, adds refund fields to every
 * row and switches the CSV to one line per field.
 */
package br.com.calvizo.app

import java.text.NumberFormat
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

object FinancialPeriodPresentation {
    /**
     * Zero-based positions of entries in the list from detailFields when refund fields are not
     * appended. For example, GROSS = 13 because thirteen entries come before it: reference,
     * platform, status, value source, the four dates, correction date, previous choice and three
     * confirmations. Inserting or reordering a field in detailFields shifts these positions and
     * silently changes what coreFields returns.
     */
    private object DetailIndex {
        const val GROSS = 13
        const val KM = 14
        const val MINUTES = 15
        const val PER_KM = 16
        const val PER_HOUR = 17
        const val PER_MINUTE = 18
        const val COST_PER_KM = 19
        const val COST = 20
        const val NET = 21
        const val GRADE = 22
    }

    // Posições das linhas devolvidas por summary.
    object SummaryIndex {
        /**
         * Equals the number of pairs summary returns, so a caller can check the list size against
         * it. The remaining constants are positions in that list, from 0 to 10.
         */
        const val COUNT = 11
        const val ACCEPTED = 0
        const val DECLINED = 1
        const val COMPLETED = 2
        const val PENDING_COMPLETION = 3
        const val UNRESOLVED = 4
        const val ACCEPTED_GROSS = 5
        const val COMPLETED_GROSS = 6
        const val ACCEPTED_COST = 7
        const val ACCEPTED_NET = 8
        const val ACCEPTED_KM = 9
        const val ACCEPTED_MINUTES = 10
    }

    // Campos de detailFields usados por coreFields, nesta ordem.
    private val coreFieldIndices = listOf(
        DetailIndex.GROSS, DetailIndex.COST, DetailIndex.NET,
        DetailIndex.KM, DetailIndex.MINUTES, DetailIndex.PER_KM,
        DetailIndex.PER_HOUR, DetailIndex.PER_MINUTE, DetailIndex.COST_PER_KM,
        DetailIndex.GRADE
    )

    /**
     * Every user-facing string goes through this selector, so both languages must be supplied
     * together at each call site.
     */
    private fun t(english: Boolean, pt: String, en: String): String = if (english) en else pt

    /**
     * Shared fallback for any value that is null, blank, non-finite or cannot be formatted, so the
     * report never shows an empty cell or zero in place of missing data.
     */
    private fun absent(english: Boolean) = t(english, "Não informado", "Not recorded")

    /**
     * Used for refund rows, where ride measures such as KM, time or grade have no meaning. This
     * keeps them distinct from data that is merely absent.
     */
    private fun notApplicable(english: Boolean) = t(english, "Não se aplica", "Not applicable")

    /**
     * NaN and infinite values are filtered out first, so DisplayAmounts.money only receives finite
     * numbers and everything else shows the absent text.
     */
    private fun money(value: Double?, english: Boolean): String =
        value?.takeIf { it.isFinite() }?.let(DisplayAmounts::money) ?: absent(english)

    /**
     * A new pt-BR formatter is built on each call, whatever the english flag. With 0 to 2 fraction
     * digits, 1234.5 becomes "1.234,5" and 3.0 becomes "3".
     */
    private fun number(value: Double?, english: Boolean): String {
        if (value == null || !value.isFinite()) return absent(english)
        val formatter = NumberFormat.getNumberInstance(Locale.forLanguageTag("pt-BR")).apply {
            minimumFractionDigits = 0
            maximumFractionDigits = 2
        }
        return formatter.format(value)
    }

    /**
     * Finite values go to DisplayAmounts.distance with 2 as its second argument. Null, NaN or
     * infinity show the absent text.
     */
    private fun distance(value: Double?, english: Boolean): String =
        value?.takeIf { it.isFinite() }?.let { DisplayAmounts.distance(it, 2) } ?: absent(english)

    /**
     * Reuses number, so 42.25 becomes "42,25 min". The null and finite check is repeated here so
     * the suffix is never added to the absent text.
     */
    private fun minutes(value: Double?, english: Boolean): String =
        if (value == null || !value.isFinite()) absent(english) else number(value, english) + " min"

    /**
     * Three states are kept apart: an explicit false reads as "not confirmed", while null reads as
     * "not recorded".
     */
    private fun confirmed(value: Boolean?, english: Boolean): String = when (value) {
        true -> t(english, "Confirmado", "Confirmed")
        false -> t(english, "Sem confirmação", "Not confirmed")
        null -> absent(english)
    }

    /**
     * Known choice codes are translated. Any other non-blank code is shown as raw text, and null
     * or blank falls back to the absent text.
     */
    private fun choice(value: String?, english: Boolean): String = when (value) {
        "accepted" -> t(english, "Aceita", "Accepted")
        "rejected" -> t(english, "Recusada", "Declined")
        "offered" -> t(english, "Sem decisão confirmada", "No confirmed decision")
        "selected" -> t(english, "Interesse enviado", "Interest sent")
        else -> value?.takeIf { it.isNotBlank() } ?: absent(english)
    }

    /**
     * Matches the Portuguese grade codes exactly, accents included. An unrecognised non-blank
     * grade is shown unchanged.
     */
    private fun grade(value: String?, english: Boolean): String = when (value) {
        "BOA" -> t(english, "Boa", "Good")
        "ATENÇÃO" -> t(english, "Atenção", "Caution")
        "RUIM" -> t(english, "Ruim", "Poor")
        "SEM AVALIAÇÃO" -> t(english, "Sem avaliação", "Not assessed")
        else -> value?.takeIf { it.isNotBlank() } ?: absent(english)
    }

    /**
     * Returns one of the report's precomputed lists without filtering again. Each filter therefore
     * inherits the date basis that the report used to build that list.
     */
    fun rows(
        report: FinancialPeriodReport,
        filter: FinancialReportFilter = FinancialReportFilter.ALL
    ): List<FinancialPeriodDetail> = when (filter) {
        FinancialReportFilter.ALL -> report.details
        FinancialReportFilter.ACCEPTED -> report.acceptedRows
        FinancialReportFilter.DECLINED -> report.declinedRows
        FinancialReportFilter.COMPLETED -> report.completedRows
        FinancialReportFilter.UNRESOLVED -> report.unresolvedRows
    }

    /**
     * When the range covers a single day, only one date is shown. Otherwise both ends are joined
     * with an em dash. English uses ISO order and Portuguese uses day/month/year.
     */
    fun periodLabel(report: FinancialPeriodReport, english: Boolean = false): String {
        val pattern = DateTimeFormatter.ofPattern(if (english) "yyyy-MM-dd" else "dd/MM/yyyy")
        val start = report.range.start.format(pattern)
        val end = report.range.endInclusive.format(pattern)
        return if (report.range.start == report.range.endInclusive) start else "$start — $end"
    }

    /**
     * Each label names both the status and the date that places a record in the period, matching
     * the lists that rows selects.
     */
    fun filterLabel(filter: FinancialReportFilter, english: Boolean = false): String = when (filter) {
        FinancialReportFilter.ALL -> t(english, "Todas as situações", "All statuses")
        FinancialReportFilter.ACCEPTED -> t(english, "Aceitas · data de aceite", "Accepted · acceptance date")
        FinancialReportFilter.DECLINED -> t(english, "Recusadas · data da oferta", "Declined · offer date")
        FinancialReportFilter.COMPLETED -> t(english, "Concluídas · data de conclusão", "Completed · completion date")
        FinancialReportFilter.UNRESOLVED -> t(
            english, "Sem decisão confirmada · data da oferta", "No confirmed decision · offer date"
        )
    }

    /**
     * Checks run in priority order: a refund entry first, then any receipt with a refunded amount,
     * then any receipt phase, and only then the ride status. For example, a SETTLEMENT row with
     * refundedAmount 10, netReceivedAmount 0.0 and countAsRide true reads "Receipt fully refunded
     * · Final settlement".
     */
    fun status(row: FinancialPeriodDetail, english: Boolean = false): String {
        if (row.adjustmentKind == "refund") {
            return t(english, "Estorno de recebimento", "Receipt refund")
        }
        if (row.refundedAmount > 0.0) {
            // Exact comparison with 0.0. A null netReceivedAmount is not equal to 0.0, so it
            // counts as a partial refund.
            val state = if (row.netReceivedAmount == 0.0) {
                t(english, "Recebimento integralmente estornado", "Receipt fully refunded")
            } else {
                t(english, "Recebimento com estorno parcial", "Partially refunded receipt")
            }
            // Phases other than ADVANCE and SETTLEMENT give no context, and the state text is
            // returned without a suffix.
            val context = when (row.receiptPhase) {
                PrivateTripPaymentPhaseR354.ADVANCE -> t(english, "Caução", "Advance")
                PrivateTripPaymentPhaseR354.SETTLEMENT ->
                    if (row.countAsRide) t(english, "Acerto final", "Final settlement")
                    else t(english, "Acerto parcial", "Partial settlement")
                else -> null
            }
            return state + (context?.let { " · $it" } ?: "")
        }
        // Receipt rows with no refund: countAsRide takes precedence over the phase, so an ADVANCE
        // row that counts as a ride still reads as a confirmed final settlement.
        if (row.receiptPhase != null) {
            return when {
                row.countAsRide -> t(english, "Acerto final confirmado", "Final settlement confirmed")
                row.receiptPhase == PrivateTripPaymentPhaseR354.ADVANCE -> t(
                    english,
                    "Caução recebida · viagem não finalizada",
                    "Advance received · trip not finalized"
                )
                else -> t(
                    english,
                    "Acerto parcial recebido · saldo pendente",
                    "Partial settlement received · balance pending"
                )
            }
        }
        // This when has no else branch, so adding a FinancialPeriodStatus value makes this line
        // fail to compile until the value is handled here.
        return when (row.status) {
            FinancialPeriodStatus.COMPLETED -> t(english, "Concluída · confirmação do motorista", "Completed · driver-confirmed")
            FinancialPeriodStatus.ACCEPTED_PENDING -> t(english, "Aceita · sem conclusão confirmada", "Accepted · completion unconfirmed")
            FinancialPeriodStatus.DECLINED -> t(english, "Recusada", "Declined")
            FinancialPeriodStatus.SELECTED -> t(english, "Interesse enviado · sem aceite confirmado", "Interest sent · acceptance unconfirmed")
            FinancialPeriodStatus.OBSERVED -> t(english, "Sem decisão confirmada", "No confirmed decision")
        }
    }

    /**
     * Maps the recorded package name to a platform label. Any unlisted package shows the absent
     * text instead of the raw package name.
     */
    fun provider(row: FinancialPeriodDetail, english: Boolean = false): String = when (row.packageName) {
        "com.ubercab.driver" -> "Uber"
        "com.app99.driver" -> "99"
        "drivemax.private" -> t(english, "Viagem particular", "Private trip")
        "manual" -> t(english, "Manual", "Manual")
        else -> absent(english)
    }

    /**
     * Zero or negative epoch values count as missing. runCatching turns any failure while
     * converting or formatting the instant into the absent text, and the time is shown in the
     * report's own zone.
     */
    private fun timestamp(at: Long?, report: FinancialPeriodReport, english: Boolean): String {
        if (at == null || at <= 0L) return absent(english)
        return runCatching {
            Instant.ofEpochMilli(at)
                .atZone(report.range.zone)
                .format(DateTimeFormatter.ofPattern(if (english) "yyyy-MM-dd HH:mm:ss" else "dd/MM/yyyy HH:mm:ss"))
        }.getOrElse { absent(english) }
    }

    /**
     * Builds the full label–value list for one row. Its order must match DetailIndex, and refund
     * fields are appended only when the report as a whole has refund metadata. Every row in a
     * report therefore has the same number of pairs.
     */
    fun detailFields(
        row: FinancialPeriodDetail,
        report: FinancialPeriodReport,
        english: Boolean = false
    ): List<Pair<String, String>> {
        // Refund adjustments reuse the ride fields with different labels and replace ride measures
        // with "not applicable".
        val refund = row.adjustmentKind == "refund"
        // The first non-blank of offerId, then decisionId, is used. identity is tried only for
        // refund rows, and the absent text is the last fallback.
        val reference = row.offerId?.takeIf { it.isNotBlank() }
            ?: row.decisionId?.takeIf { it.isNotBlank() }
            ?: (if (refund) row.identity else null)
            ?: absent(english)
        // Both branches share the same label, so this stays a single field at the last position
        // whatever the row's conflict state.
        val ruleField = if (row.conflictingChoice) {
            t(english, "Situação a conferir", "Status to review") to
                t(english, "Sim · confira os registros", "Yes · review the records")
        } else {
            t(english, "Situação a conferir", "Status to review") to
                t(english, "Não identificada", "Not identified")
        }
        return listOf(
            t(english, "Referência", "Reference") to reference,
            t(english, "Plataforma", "Platform") to provider(row, english),
            t(english, "Situação", "Status") to status(row, english),
            t(english, "Fonte dos valores", "Value source") to when (row.source) {
                // The same record source is described three ways, depending on whether the row is
                // a refund, a receipt or an ordinary ride.
                FinancialRecordSource.FINANCIAL_RECORD -> when {
                    refund -> t(english, "Devolução registrada", "Registered return")
                    row.receiptPhase != null -> t(english, "Recebimento registrado", "Registered receipt")
                    else -> t(english, "Corrida registrada", "Registered ride")
                }
                // Rows built from an offer snapshot keep the offer wording even when they have a
                // receipt phase.
                FinancialRecordSource.OFFER_SNAPSHOT -> t(english, "Oferta registrada", "Registered offer")
            },
            when {
                // offeredAt is shown under a label that depends on the row kind. For refunds it is
                // the refund date, and for receipts it is the record date.
                refund -> t(english, "Data do estorno", "Refund date")
                row.receiptPhase != null -> t(english, "Data do registro", "Record date")
                else -> t(english, "Data da oferta", "Offer date")
            } to timestamp(row.offeredAt, report, english),
            t(english, "Data do aceite", "Acceptance date") to timestamp(row.acceptedAt, report, english),
            when {
                // completedAt is relabelled in the same way: the entry date for refunds and the
                // receipt date for receipts.
                refund -> t(english, "Data do lançamento", "Entry date")
                row.receiptPhase != null -> t(english, "Data do recebimento", "Receipt date")
                else -> t(english, "Data da conclusão", "Completion date")
            } to timestamp(row.completedAt, report, english),
            t(english, "Atualização da escolha", "Decision updated") to timestamp(row.lastDecisionAt, report, english),
            t(english, "Data da correção", "Correction date") to timestamp(row.correctedAt, report, english),
            t(english, "Escolha anterior", "Previous decision") to choice(row.previousChoice, english),
            t(english, "Confirmação do motorista", "Driver confirmation") to confirmed(row.driverConfirmed, english),
            t(english, "Confirmação da plataforma", "Platform confirmation") to confirmed(row.platformConfirmed, english),
            t(english, "Lançamento manual", "Manual entry") to confirmed(row.manualEntry, english),
            (if (refund) t(english, "Saída de caixa · estorno", "Cash outflow · refund")
            else t(english, "Valor bruto", "Gross amount")) to money(row.fare, english),
            t(english, "KM total", "Total KM") to
                if (refund) notApplicable(english) else distance(row.km, english),
            t(english, "Tempo total", "Total time") to
                if (refund) notApplicable(english) else minutes(row.minutes, english),
            t(english, "Valor por quilômetro", "Amount per kilometre") to
                if (refund) notApplicable(english) else money(row.perKm, english),
            t(english, "Valor por hora", "Amount per hour") to
                if (refund) notApplicable(english) else money(row.perHour, english),
            t(english, "Valor por minuto", "Amount per minute") to
                if (refund) notApplicable(english) else money(row.perMinute, english),
            t(english, "Custo por KM", "Cost per KM") to
                if (refund) notApplicable(english) else money(row.costPerKmRecorded, english),
            t(english, "Custo previsto", "Projected cost") to
                if (refund) notApplicable(english) else money(row.recordedCost, english),
            (if (refund) t(english, "Impacto no caixa", "Cash impact")
            else t(english, "Líquido previsto", "Projected net amount")) to money(row.recordedNet, english),
            t(english, "Avaliação", "Assessment") to
                if (refund) notApplicable(english) else grade(row.grade, english),
            ruleField
        ) + if (hasRefundMetadata(report)) refundFields(row, english) else emptyList()
    }

    /**
     * Picks ten fields from detailFields by position, in the order given by coreFieldIndices. The
     * full list is still built first, so the cost is the same as for detailFields.
     */
    fun coreFields(
        row: FinancialPeriodDetail,
        report: FinancialPeriodReport,
        english: Boolean = false
    ): List<Pair<String, String>> {
        val fields = detailFields(row, report, english)
        // fields::get throws if detailFields ever returns fewer than 23 entries, so shortening
        // that list breaks this method.
        return coreFieldIndices.map(fields::get)
    }

    /**
     * Returns null, not an empty string, when neither history flag is set, so callers can hide the
     * notice.
     */
    fun homeNotice(report: FinancialPeriodReport, english: Boolean = false): String? =
        if (report.financialHistoryPartial || report.choiceHistoryPartial) {
            // One shared notice covers both partial-history flags. The specific reasons are listed
            // separately by warnings.
            t(
                english,
                "Histórico parcial · confira os totais em Finanças.",
                "Partial history · review totals in Finance."
            )
        } else null

    /**
     * Leaves the value unchanged when nothing is missing, including when the count is negative.
     * For example, value "X" with missing = 2 in English becomes "X · partial: 2 missing amount".
     */
    private fun partial(
        value: String,
        missing: Int,
        english: Boolean,
        missingPortuguese: String,
        missingEnglish: String
    ): String = if (missing <= 0) value else
        value + t(
            english,
            " · parcial: $missing sem $missingPortuguese",
            " · partial: $missing missing $missingEnglish"
        )

    /**
     * Totals are computed here from declinedRows, because the report only carries precomputed
     * totals for accepted and completed rows.
     */
    fun declinedAmount(report: FinancialPeriodReport, english: Boolean = false): String {
        val totals = FinancialPeriodRules.totals(report.declinedRows)
        return partial(
            money(totals.knownGross, english), totals.missingFares, english, "valor", "amount"
        )
    }

    /**
     * The pairs are returned in the order that SummaryIndex describes. The accepted-based amounts
     * and the completed amount come from different row sets, as summaryBasisLabel states.
     */
    fun summary(report: FinancialPeriodReport, english: Boolean = false): List<Pair<String, String>> {
        val accepted = report.acceptedTotals
        val completed = report.completedTotals
        return listOf(
            t(english, "Aceitas", "Accepted") to report.accepted.toString(),
            t(english, "Recusadas", "Declined") to report.declined.toString(),
            t(english, "Concluídas", "Completed") to report.completed.toString(),
            t(english, "Aceitas sem conclusão · no período", "Accepted without completion · in period") to
                report.pendingCompletionRows.size.toString(),
            t(english, "Sem decisão confirmada · data da oferta", "No confirmed decision · offer date") to
                report.unresolvedRows.size.toString(),
            t(english, "Valor aceito", "Accepted amount") to
                partial(money(accepted.knownGross, english), accepted.missingFares, english, "valor", "amount"),
            t(english, "Valor concluído", "Completed amount") to
                partial(money(completed.knownGross, english), completed.missingFares, english, "valor", "amount"),
            t(english, "Custo previsto", "Projected cost") to money(accepted.recordedCost, english),
            t(english, "Líquido previsto", "Projected net amount") to money(accepted.net, english),
            t(english, "KM das aceitas", "Accepted-ride KM") to
                partial(distance(accepted.knownKm, english), accepted.missingKm, english, "distância", "distance"),
            t(english, "Tempo das aceitas", "Accepted-ride time") to
                partial(minutes(accepted.knownMinutes, english), accepted.missingMinutes, english, "tempo", "time")
        )
    }

    /**
     * Explains why the accepted and completed amounts in summary can differ for the same period.
     */
    fun summaryBasisLabel(english: Boolean = false): String = t(
        english,
        "Valor aceito, custo e líquido previstos, KM e tempo usam os aceites do período. Valor concluído usa as conclusões no período. São bases distintas, sem comprovação bancária.",
        "Accepted amount, projected cost and net, KM and time use this period's acceptances. Completed amount uses this period's completions. These are distinct bases, without bank evidence."
    )

    /**
     * Collects warnings in a fixed order. Each check is independent, so any subset can appear, and
     * an empty list means no condition applied.
     */
    fun warnings(report: FinancialPeriodReport, english: Boolean = false): List<String> = buildList {
        // Shown when any row in the report has refund data, not only rows in the current filter.
        if (hasRefundMetadata(report)) {
            add(
                t(
                    english,
                    "Estornos entram no caixa na data da devolução. Devolvido acumulado e líquido do recebimento consideram todas as datas; não alteram o recebimento original nem acrescentam corrida, KM, tempo ou custo.",
                    "Refunds affect cash on the return date. Cumulative refunds and receipt net include all dates; they do not change the original receipt or add a ride, KM, time or cost."
                )
            )
        }
        // The two history flags give separate warnings here, while homeNotice merges them into
        // one.
        if (report.financialHistoryPartial) {
            add(
                t(
                    english,
                    "Algumas corridas do período não estão disponíveis. Confira os registros antes de usar os totais.",
                    "Some rides in this period are unavailable. Review the records before using the totals."
                )
            )
        }
        if (report.choiceHistoryPartial) {
            add(
                t(
                    english,
                    "O histórico disponível pode não incluir todas as ofertas deste período.",
                    "The available history may not include every offer in this period."
                )
            )
        }
        // The counts are interpolated into both languages from the report's lists, so the text
        // always matches the list sizes.
        if (report.unknownDateRows.isNotEmpty()) {
            add(
                t(
                    english,
                    "${report.unknownDateRows.size} registro(s) estão sem uma data necessária. Eles não foram atribuídos automaticamente a hoje.",
                    "${report.unknownDateRows.size} record(s) lack a required date. They were not automatically assigned to today."
                )
            )
        }
        // Pending rows from other dates are only counted here. They do not appear in any of the
        // lists that rows returns.
        if (report.otherDatePendingRows.isNotEmpty()) {
            add(
                t(
                    english,
                    "${report.otherDatePendingRows.size} corrida(s) de outras datas ainda aguardam conclusão. Não entram na lista deste período.",
                    "${report.otherDatePendingRows.size} accepted ride(s) without completion belong to other dates and are outside this period's list."
                )
            )
        }
        // Only a count greater than zero matters. The number itself is not shown.
        if (report.unlinkedFinancialRows > 0) {
            add(
                t(
                    english,
                    "Há corridas sem referência suficiente para conferir possíveis repetições. Revise esses registros.",
                    "Some rides lack a reference needed to check possible repetitions. Review these records."
                )
            )
        }
        // Informs the reader that repeated records were collapsed. The collapsing is already done
        // in the report, and this method only reports it.
        if (report.duplicateFinancialRows > 0) {
            add(
                t(
                    english,
                    "Há registros repetidos da mesma corrida; ela foi contada uma única vez neste relatório.",
                    "There are repeated records of the same ride; it was counted only once in this report."
                )
            )
        }
        // Scans every detail row, not just the filtered ones, so the warning can appear even when
        // no flagged row is listed.
        if (report.details.any { it.conflictingChoice }) {
            add(
                t(
                    english,
                    "Confira corridas com situações divergentes. Nenhum registro foi alterado.",
                    "Review rides with conflicting statuses. No record was changed."
                )
            )
        }
        // The same three checks run for the accepted totals and for the completed totals, with a
        // label interpolated into the text. This can add up to six warnings.
        listOf(
            report.acceptedTotals to t(english, "aceitas", "accepted rides"),
            report.completedTotals to t(english, "concluídas", "completed rides")
        ).forEach { (totals, label) ->
            if (totals.missingFares > 0) {
                // missingFares counts rides with no amount. knownGross sums only the rides that
                // have one, as the warning text states.
                add(
                    t(
                        english,
                        "Valor das $label incompleto: faltam valores em ${totals.missingFares} corrida(s). O total mostra somente os valores disponíveis.",
                        "The amount for $label is incomplete: ${totals.missingFares} ride(s) have no amount. The total shows only available values."
                    )
                )
            }
            // One warning covers missing costs, missing nets or both, and it shows both counts
            // even when one of them is zero.
            if (totals.unconfirmedCosts > 0 || totals.unconfirmedNets > 0) {
                add(
                    t(
                        english,
                        "Algumas $label estão sem custo ou líquido confirmado (${totals.unconfirmedCosts} custo(s), ${totals.unconfirmedNets} líquido(s)). Os campos ausentes não foram preenchidos com zero.",
                        "Some $label have unconfirmed cost or net amounts (${totals.unconfirmedCosts} cost(s), ${totals.unconfirmedNets} net amount(s)). Missing fields were not filled with zero."
                    )
                )
            }
            // A null knownGross means no total can be shown. This is separate from missingFares,
            // so both warnings can appear together.
            if (totals.knownGross == null) {
                add(
                    t(
                        english,
                        "Não foi possível apresentar o valor total das $label. Confira os registros.",
                        "The total amount for $label could not be displayed. Review the records."
                    )
                )
            }
        }
        // The two totals are combined, so a single warning appears if either set has
        // disagreements.
        if (
            report.acceptedTotals.netSnapshotDisagreements > 0 ||
            report.completedTotals.netSnapshotDisagreements > 0
        ) {
            // Only wording is added here. The recorded gross, cost and net values reach the output
            // unchanged.
            add(
                t(
                    english,
                    "Confira corridas com valores divergentes entre bruto, custo e líquido. Os valores registrados foram mantidos.",
                    "Review rides with differences between gross, cost and net amounts. Recorded values were kept."
                )
            )
        }
    }

    /**
     * Fixed notes that close both printLines and csv, in the same order for each.
     */
    private fun disclaimers(english: Boolean): List<String> = listOf(
        t(
            english,
            "Aceita não significa concluída nem receita recebida. Conclusão é confirmação do motorista, sem conferência bancária automática.",
            "Accepted does not mean completed or income received. Completion is driver-confirmed, without automatic bank verification."
        ),
        t(
            english,
            "Não é comprovante bancário ou fiscal. Custos e líquidos são os valores registrados em cada corrida; campos sem informação não foram preenchidos automaticamente.",
            "This is not bank or tax evidence. Costs and net amounts are the values recorded for each ride; missing fields were not filled automatically."
        ),
        t(
            english,
            "Aceites usam a data de aceite; conclusões usam a data de conclusão. Recusas e ofertas sem decisão usam a data original da oferta, ou a decisão quando a primeira não está disponível.",
            "Acceptances use the acceptance date; completions use the completion date. Declines and unresolved offers use the original offer date, or the decision date when the former is unavailable."
        )
    )

    /**
     * Builds the report as plain text lines. Empty strings act as blank separators between
     * sections, and each pair is written as "label: value".
     */
    fun printLines(
        report: FinancialPeriodReport,
        filter: FinancialReportFilter = FinancialReportFilter.ALL,
        english: Boolean = false
    ): List<String> = buildList {
        add(t(english, "DRIVEMAX — RELATÓRIO POR PERÍODO", "DRIVEMAX — PERIOD REPORT"))
        add(t(english, "Período: ", "Period: ") + periodLabel(report, english))
        add(t(english, "Fuso: ", "Time zone: ") + report.range.zone.id)
        add(t(english, "Filtro dos detalhes: ", "Detail filter: ") + filterLabel(filter, english))
        add("")
        add(t(english, "RESUMO DO PERÍODO · TODOS OS ESTADOS", "PERIOD SUMMARY · ALL STATUSES"))
        add(summaryBasisLabel(english))
        summary(report, english).forEach { (label, value) -> add("$label: $value") }
        // The workday section appears only when the report carries workday data. Its totals come
        // first, then one block per day, then its notes.
        report.workdays?.let { workday ->
            add("")
            add(t(english, "JORNADA E RENTABILIDADE", "WORKDAY AND PROFITABILITY"))
            WorkdayReportPresentation.fields(workday.total, english, report.range.zone)
                .forEach { (label, value) -> add("$label: $value") }
            workday.days.forEach { day ->
                add("")
                add(t(english, "Data: ", "Date: ") + day.day)
                WorkdayReportPresentation.fields(day, english, report.range.zone)
                    .forEach { (label, value) -> add("$label: $value") }
            }
            WorkdayReportPresentation.notes(workday, english).forEach(::add)
        }
        // Warnings are always computed over the whole report, not over the selected filter.
        warnings(report, english).forEach { add(t(english, "AVISO: ", "NOTICE: ") + it) }
        add("")
        add(t(english, "REGISTROS DO FILTRO", "FILTERED RECORDS"))
        // Only the record list depends on the filter. The header, summary and warnings always
        // describe all statuses.
        val selected = rows(report, filter)
        if (selected.isEmpty()) {
            add(t(english, "Nenhum registro neste filtro e período.", "No records in this filter and period."))
        }
        selected.forEachIndexed { index, row ->
            add("")
            // Numbers records from 1 in their filtered order. The number is the position in this
            // list, not a stored identifier.
            add(t(english, "Registro ${index + 1}", "Record ${index + 1}"))
            detailFields(row, report, english).forEach { (label, value) -> add("$label: $value") }
        }
        add("")
        disclaimers(english).forEach(::add)
    }

    // Prefixa com apóstrofo células que planilhas interpretariam como fórmula.
    internal fun csvCell(value: String): String {
        // Leading whitespace, control characters and a byte-order mark are skipped, so a cell such
        // as " =1" is still recognised as formula-like.
        val neutral = value.dropWhile { it.isWhitespace() || it.isISOControl() || it == '\uFEFF' }
        // If the first meaningful character is =, +, - or @, or the raw value starts with a tab or
        // line break, the whole original value is prefixed with an apostrophe. For example, "-12"
        // becomes "'-12".
        val safeValue = if (neutral.firstOrNull() in setOf('=', '+', '-', '@') ||
            value.firstOrNull() in setOf('\t', '\r', '\n')
        ) "'$value" else value
        // Every cell is quoted and inner quotes are doubled, so a"b is written as "a""b".
        // Semicolons and line breaks inside a cell therefore stay within that cell.
        return "\"${safeValue.replace("\"", "\"\"")}\""
    }

    /**
     * Builds the CSV as a list of rows whose cells are joined with semicolons. Rows can have
     * different widths: header rows have one or two cells, and record rows are wider.
     */
    fun csv(
        report: FinancialPeriodReport,
        filter: FinancialReportFilter = FinancialReportFilter.ALL,
        english: Boolean = false
    ): String {
        // Each inner list is one output row, and csvCell escapes it only at the end.
        val lines = mutableListOf<List<String>>()
        lines += listOf("DRIVEMAX", t(english, "RELATÓRIO POR PERÍODO", "PERIOD REPORT"))
        lines += listOf(t(english, "Período", "Period"), periodLabel(report, english))
        lines += listOf(t(english, "Fuso", "Time zone"), report.range.zone.id)
        lines += listOf(t(english, "Filtro dos detalhes", "Detail filter"), filterLabel(filter, english))
        // Section titles are one-cell rows with no value column.
        lines += listOf(t(english, "RESUMO DO PERÍODO · TODOS OS ESTADOS", "PERIOD SUMMARY · ALL STATUSES"))
        lines += listOf(t(english, "Base dos valores", "Value basis"), summaryBasisLabel(english))
        summary(report, english).forEach { (label, value) -> lines += listOf(label, value) }
        report.workdays?.let { workday ->
            lines += listOf(t(english, "JORNADA E RENTABILIDADE", "WORKDAY AND PROFITABILITY"))
            WorkdayReportPresentation.fields(workday.total, english, report.range.zone)
                .forEach { (label, value) -> lines += listOf(label, value) }
            // The header takes its labels from the total, while each day row takes values from
            // that day. The columns line up only when fields returns the same labels in the same
            // order for the total and for every day.
            lines += listOf(t(english, "Data", "Date")) +
                WorkdayReportPresentation.fields(workday.total, english, report.range.zone).map { it.first }
            workday.days.forEach { day ->
                lines += listOf(day.day.toString()) +
                    WorkdayReportPresentation.fields(day, english, report.range.zone).map { it.second }
            }
            WorkdayReportPresentation.notes(workday, english).forEach { note ->
                lines += listOf(t(english, "OBSERVAÇÃO", "NOTE"), note)
            }
        }
        warnings(report, english).forEach { warning ->
            lines += listOf(t(english, "AVISO", "NOTICE"), warning)
        }
        lines += listOf(t(english, "REGISTROS DO FILTRO", "FILTERED RECORDS"))
        // As in printLines, only this section depends on the filter.
        val selected = rows(report, filter)
        if (selected.isEmpty()) {
            lines += listOf(t(english, "Nenhum registro neste filtro e período.", "No records in this filter and period."))
        } else if (hasRefundMetadata(report)) {
            // Com metadados de estorno, cada campo vai em uma linha própria.
            lines += listOf(
                t(english, "Registro", "Record"),
                t(english, "Campo", "Field"),
                t(english, "Valor", "Value")
            )
            // In this long layout each row becomes one CSV line per field, prefixed with "Refund
            // n" or "Record n". Because refund rows carry different labels, the fields are not
            // forced into shared columns.
            selected.forEachIndexed { index, row ->
                val prefix = if (row.adjustmentKind == "refund") {
                    t(english, "Estorno ", "Refund ")
                } else t(english, "Registro ", "Record ")
                detailFields(row, report, english).forEach { (label, value) ->
                    lines += listOf(prefix + (index + 1), label, value)
                }
            }
        } else {
            // The header comes from the first row's labels. Without refund metadata, no row has
            // refund fields appended, so every row has the same number of cells.
            lines += listOf(t(english, "Registro", "Record")) + detailFields(selected.first(), report, english).map { it.first }
            selected.forEachIndexed { index, row ->
                lines += listOf((index + 1).toString()) + detailFields(row, report, english).map { it.second }
            }
        }
        disclaimers(english).forEach { disclaimer ->
            lines += listOf(t(english, "OBSERVAÇÃO", "NOTE"), disclaimer)
        }
        // Rows are separated by CRLF, and a final CRLF follows the last row.
        return lines.joinToString("\r\n", postfix = "\r\n") { row ->
            row.joinToString(";", transform = ::csvCell)
        }
    }

    /**
     * Checked across all report details. A single row with a refund kind, a positive refunded
     * amount or either received amount set is enough to switch every row and the CSV to the refund
     * layout.
     */
    fun hasRefundMetadata(report: FinancialPeriodReport): Boolean =
        report.details.any { row ->
            row.adjustmentKind == "refund" ||
                row.refundedAmount > 0.0 ||
                row.originalReceivedAmount != null ||
                row.netReceivedAmount != null
        }

    /**
     * Builds the six extra fields that are added after each row's ordinary fields. Each row is
     * classified as a refund, a receipt or another record, and each field is filled or marked "not
     * applicable" according to that class.
     */
    private fun refundFields(
        row: FinancialPeriodDetail,
        english: Boolean
    ): List<Pair<String, String>> {
        fun text(pt: String, en: String) = if (english) en else pt
        fun absent() = text("Não informado", "Not recorded")

        val refund = row.adjustmentKind == "refund"
        // A receipt is a completed row from a financial record that is not itself a refund. Offers
        // and pending rows fall through to the third class.
        val receipt = row.completed &&
            row.source == FinancialRecordSource.FINANCIAL_RECORD &&
            !refund
        // For a receipt, the fare is used as the original amount when no original was recorded.
        // For a refund, only the recorded original is used, with no fallback.
        val original = when {
            refund -> row.originalReceivedAmount
            receipt -> row.originalReceivedAmount ?: row.fare
            else -> null
        }
        val totalRefunded = if (receipt) row.refundedAmount else null
        val currentNet = when {
            // The fare is used as the net only when nothing was refunded. For example, with fare
            // 50, refunded 0 and no recorded net, 50 is shown. With 10 refunded and no recorded
            // net, the absent text is shown.
            receipt -> row.netReceivedAmount ?: row.fare?.takeIf { row.refundedAmount == 0.0 }
            else -> null
        }
        // A refund points to the identity of the receipt it belongs to, while a receipt shows its
        // own identity. Blank and null values fall back to the absent text.
        val reference = when {
            refund -> row.originalIdentity
            receipt -> row.identity
            else -> null
        }?.takeIf { it.isNotBlank() } ?: absent()
        val notApplicable = text("Não se aplica", "Not applicable")

        return listOf(
            text("Tipo de lançamento", "Entry type") to when {
                refund -> text(
                    "Estorno · não é nova corrida",
                    "Refund · not a new ride"
                )
                receipt -> text("Recebimento", "Receipt")
                else -> text("Oferta / situação", "Offer / status")
            },
            text("Recebimento vinculado", "Linked receipt") to reference,
            text("Recebido original", "Original receipt") to money(original, english),
            text(
                "Devolvido acumulado · todas as datas",
                "Cumulative refunds · all dates"
            ) to if (receipt) money(totalRefunded, english) else notApplicable,
            text(
                "Líquido do recebimento · após devoluções",
                "Receipt net · after refunds"
            ) to if (receipt) money(currentNet, english) else notApplicable,
            text("Valor deste estorno", "This refund amount") to if (refund) {
                // The fare is shown with its sign flipped, so a stored -20 is displayed as 20 and
                // a stored 20 as -20. A null fare shows the absent text.
                money(row.fare?.let { -it }, english)
            } else notApplicable
        )
    }
}
