/*
 * Builds a cash statement from a financial snapshot. It keeps only actual cash movements paid
 * inside the period and up to the cutoff, drops conflicting duplicates and orders them by payment
 * time. It then derives signed amounts, a running balance and income and expense totals with
 * overflow-checked arithmetic. Totals and balances are published only when they reconcile with the
 * snapshot's net cash; otherwise a partial note is added. document turns the view into a report,
 * while period, title and pageCount serve period selection and paging.
 */
package br.com.calvizo.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object CashStatementR374 {
    const val EXPENSE_HELP = "Valores efetivamente pagos no período, inclusive devoluções de recebimentos. Custos previstos, reservas e taxas já retidas não são descontados novamente."

    const val INCOME_HELP = "Valores efetivamente recebidos na data do pagamento, inclusive adiantamentos. Aportes, empréstimos, transferências e entradas sem classificação mantêm sua identificação; não são presumidos faturamento de corridas."

    const val BALANCE_HELP = "Entradas menos saídas do período escolhido, acumuladas a partir de zero. Não representa saldo bancário nem lucro estimado."

    const val ROWS_PER_PAGE = 26
    private val exportDate = DateTimeFormatter.ofPattern("dd/MM/yyyy")
    /**
     * Only these kinds reach the rows; label throws for any other kind, so this set and label's
     * branches must stay in step.
     */
    private val actualKinds = setOf(ReportEventKindR363.RECEIPT, ReportEventKindR363.EXPENSE, ReportEventKindR363.REVENUE_REFUND, ReportEventKindR363.EXPENSE_REFUND, ReportEventKindR363.CAPITAL_IN, ReportEventKindR363.LOAN_PRINCIPAL, ReportEventKindR363.OWN_TRANSFER, ReportEventKindR363.UNCLASSIFIED_INCOME)

    /**
     * end is read only for RANGE; every other kind derives both bounds from anchor.
     */
    fun period(kind: CashStatementPeriodR374, anchor: LocalDate, zone: ZoneId, end: LocalDate = anchor): FinancialPeriodRange {
        val start = when (kind) {
            CashStatementPeriodR374.DAY -> anchor
            CashStatementPeriodR374.RANGE -> anchor
            CashStatementPeriodR374.MONTH -> anchor.withDayOfMonth(1)
            // An anchor in August falls in the second semester, giving July 1 through December 31
            // of the same year.
            CashStatementPeriodR374.SEMESTER -> LocalDate.of(anchor.year, if (anchor.monthValue <= 6) 1 else 7, 1)
            CashStatementPeriodR374.YEAR -> anchor.withDayOfYear(1)
        }
        val finish = when (kind) {
            CashStatementPeriodR374.DAY -> anchor
            CashStatementPeriodR374.RANGE -> end
            // Adding a month to the first day and stepping back one day gives the month's last
            // day, for example the 29th for February in a leap year.
            CashStatementPeriodR374.MONTH -> start.plusMonths(1).minusDays(1)
            CashStatementPeriodR374.SEMESTER -> start.plusMonths(6).minusDays(1)
            CashStatementPeriodR374.YEAR -> start.plusYears(1).minusDays(1)
        }
        return FinancialPeriodRange(start, finish, zone)
    }

    fun title(kind: CashStatementPeriodR374, range: FinancialPeriodRange): String = when (kind) {
        CashStatementPeriodR374.DAY -> "Data: ${range.start.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))}"
        CashStatementPeriodR374.RANGE -> "Intervalo de datas"
        // pt-BR month names format in lowercase, so only the first character is capitalised.
        CashStatementPeriodR374.MONTH -> range.start.format(DateTimeFormatter.ofPattern("MMMM 'de' yyyy", Locale("pt", "BR"))).replaceFirstChar { it.titlecase(Locale("pt", "BR")) }
        CashStatementPeriodR374.SEMESTER -> "${if (range.start.monthValue <= 6) 1 else 2}º semestre de ${range.start.year}"
        CashStatementPeriodR374.YEAR -> "Ano de ${range.start.year}"
    }

    /**
     * Ceiling division with a floor of one page: 0 rows gives 1, 26 gives 1 and 27 gives 2.
     */
    fun pageCount(rows: Int): Int { require(rows >= 0); return maxOf(1, rows / ROWS_PER_PAGE + if (rows % ROWS_PER_PAGE == 0) 0 else 1) }

    /**
     * These four kinds have a fixed sign whatever cashDirection says; other kinds use the event's
     * own direction.
     */
    private fun direction(event: ReportCashEventR363): Int = when (event.kind) {
        ReportEventKindR363.EXPENSE,
        ReportEventKindR363.REVENUE_REFUND -> -1
        ReportEventKindR363.RECEIPT,
        ReportEventKindR363.EXPENSE_REFUND -> 1
        else -> event.cashDirection
    }

    private fun label(event: ReportCashEventR363): String {
        val provider = ReportPresentationR363.provider(event.provider)
        // A blank description counts as absent, and a kept one is trimmed and capped at 120
        // characters.
        val supplied = event.displayDescription?.trim()?.takeIf { it.isNotBlank() }?.take(120)
        return when (event.kind) {
            ReportEventKindR363.EXPENSE -> supplied ?: "Gasto"
            ReportEventKindR363.REVENUE_REFUND -> "Estorno · $provider"
            ReportEventKindR363.RECEIPT -> provider
            ReportEventKindR363.EXPENSE_REFUND -> "Reembolso · ${supplied ?: "gasto"}"
            ReportEventKindR363.CAPITAL_IN -> "Aporte"
            ReportEventKindR363.LOAN_PRINCIPAL -> "Empréstimo"
            ReportEventKindR363.OWN_TRANSFER -> "Transferência"
            ReportEventKindR363.UNCLASSIFIED_INCOME -> supplied?.let { "Entrada · $it" } ?: "Entrada s/ class."
            else -> throw IllegalStateException("Non-cash event")
        }
    }

    fun build(snapshot: ReportFinancialSnapshotR363): CashStatementViewR374 {
        // Reconciliation needs every cash movement of the period, so a snapshot scoped to a single
        // event is rejected.
        require(snapshot.event == null) { "Extrato exige todos os movimentos de caixa do período." }
        val notes = mutableListOf<String>()
        val raw = snapshot.cashEvents.filter {
            it.affectsCash && it.kind in actualKinds && it.paidAt > 0 && it.paidAt <= snapshot.cutoff && it.paidAt in snapshot.range
        }
        // Without a snapshot net there is nothing to reconcile against, so the statement starts
        // out incomplete.
        var complete = snapshot.cashNetCents != null
        // Identical copies of an id collapse to one row, while a blank id or copies that differ
        // drop the id entirely and mark the statement incomplete; sorting by paidAt, then id,
        // keeps the order stable.
        val source = raw.groupBy { it.id }.mapNotNull { (id, events) ->
            if (id.isBlank() || events.distinct().size != 1) { complete = false; null } else events.first()
        }.sortedWith(compareBy<ReportCashEventR363> { it.paidAt }.thenBy { it.id })
        var income = 0L
        var expense = 0L
        var balance = 0L
        var amountReliable = true
        val rows = source.map { event ->
            val amount = event.amountCents?.takeIf { it >= 0 && event.cashDirection in setOf(-1, 1) }
            val signed = amount?.let { runCatching { Math.multiplyExact(it, direction(event).toLong()) }.getOrNull() }
            val nextBalance = signed?.let { runCatching { Math.addExact(balance, it) }.getOrNull() }
            // After a failed row the balance keeps its last good value and later rows build on it,
            // but the view's balances are discarded at the end.
            if (nextBalance == null) {
                amountReliable = false
            } else {
                balance = nextBalance
            }
            try {
                // A zero amount is counted as income and changes neither total.
                if (signed != null && signed >= 0) income = Math.addExact(income, signed)
                else if (signed != null) expense = Math.addExact(expense, Math.negateExact(signed))
            } catch (e: ArithmeticException) {
                amountReliable = false
            }
            val cashLabel = label(event)
            CashStatementRowR374(event.id, event.paidAt, Instant.ofEpochMilli(event.paidAt).atZone(snapshot.range.zone).toLocalDate(), cashLabel, "${ReportPresentationR363.event(event.kind)} · $cashLabel", event.provider, signed, nextBalance)
        }
        val net = runCatching { Math.subtractExact(income, expense) }.getOrNull()
        // Three values must agree: the computed net, the snapshot net and the running balance.
        // Receipts of 1000 and an expense of 300 give 700, so the snapshot must also report 700.
        val reconciens = net != null && net == snapshot.cashNetCents && net == balance
        complete = complete && amountReliable && reconciens
        if (!complete) notes += "Extrato parcial: há valores ausentes, conflitantes ou não conciliados. Os totais e o saldo acumulado não foram presumidos."
        // An incomplete view keeps its rows but nulls every row balance and all three totals.
        return CashStatementViewR374(snapshot.range, if (complete) rows else rows.map { it.copy(balanceCents = null) }, if (complete) income else null, if (complete) expense else null, if (complete) net else null, complete, notes)
    }

    fun document(snapshot: ReportFinancialSnapshotR363, view: CashStatementViewR374 = build(snapshot)): ReportDocumentR363 {
        // A view built from another snapshot would mix periods, so its range must match.
        require(view.range == snapshot.range)
        return ReportDocumentR363(
            kind = ReportKindR363.STATEMENT,
            period = snapshot.range,
            filterLabel = "Caixa · valores efetivos",
            metrics = listOf(
                ReportMetricR363("Entradas", ReportValueR363.money(view.incomeCents), INCOME_HELP, true),
                ReportMetricR363("Saídas", ReportValueR363.money(view.expenseCents), EXPENSE_HELP, true),
                ReportMetricR363("Saldo", ReportValueR363.money(view.balanceCents), BALANCE_HELP, true)
            ),
            emptyList(),
            emptyList(),
            columns = listOf("Data", "Descrição", "Entr./Saída", "Saldo"),
            rows = view.rows.map { row -> ReportTableRowR363(row.id, listOf(ReportValueR363(row.date.format(exportDate)), ReportValueR363(row.description), ReportValueR363.money(row.signedCents), ReportValueR363.money(row.balanceCents))) },
            notes = view.notes + BALANCE_HELP,
            empty = view.rows.isEmpty() && view.complete
        )
    }
}
