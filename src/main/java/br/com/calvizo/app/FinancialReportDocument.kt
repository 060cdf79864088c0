/*
 * Builds a three-sheet financial report as labelled rows: Summary, Workdays and Rides. It can also
 * flatten those same sheets into plain text lines. Each sheet starts with its own copy of a shared
 * header: a title row, the period label and the time-zone id. Workday content is added only when
 * report.workdays is non-null, while the ride entries come from FinancialPeriodPresentation.rows
 * for the given filter. Every label passes through a Portuguese/English switch driven by the
 * english flag.
 */
package br.com.calvizo.app

object FinancialReportDocument {
    /**
     * The helpers below set style to 1 for titles, 2 for sections and 3 for totals, and 0 is left
     * for plain rows. An empty value gives a label-only row, and literal is set only on the first
     * detail field of each ride.
     */
    data class Row(val label: String, val value: String = "", val style: Int = 0, val literal: Boolean = false)
    data class Sheet(val title: String, val rows: List<Row>)

    /**
     * Returns english when en is true and pt otherwise, so each label keeps both languages side by
     * side.
     */
    private fun sheetT(en: Boolean, pt: String, english: String) = if (en) english else pt
    private fun sheetTitle(name: String) = Row(name, style = 1)
    private fun sheetSection(name: String) = Row(name, style = 2)
    private fun sheetTotal(label: String, value: String) = Row(label, value, style = 3)

    fun sheets(
        report: FinancialPeriodReport,
        filter: FinancialReportFilter,
        english: Boolean = false
    ): List<Sheet> {
        // Each sheet copies this list with toMutableList, so appending to one sheet never changes
        // the header of another.
        val context = listOf(
            sheetTitle("DRIVEMAX"),
            Row(sheetT(english, "Período", "Period"), FinancialPeriodPresentation.periodLabel(report, english)),
            Row(sheetT(english, "Fuso", "Time zone"), report.range.zone.id)
        )
        // Aba de resumo: período, atendimentos e, quando houver, a jornada
        // total do mesmo intervalo.
        val summary = context.toMutableList()
        summary += sheetSection(sheetT(english, "ATENDIMENTOS · TOTAL DO PERÍODO", "RIDES · PERIOD TOTAL"))
        summary += Row(FinancialPeriodPresentation.summaryBasisLabel(english))
        summary += FinancialPeriodPresentation.summary(report, english).map { Row(it.first, it.second) }
        report.workdays?.let { workdays ->
            val total = WorkdayReportPresentation.fields(workdays.total, english, report.range.zone)
            summary += sheetSection(sheetT(english, "JORNADA TOTAL", "TOTAL WORKDAY"))
            // This index list sets the row order and must only name positions that exist in the
            // list returned by fields.
            summary += listOf(0, 1, 15, 16, 17, 18, 2, 3).map { Row(total[it].first, total[it].second) }
            summary += sheetSection(sheetT(english, "RECEITAS, CUSTOS E DIFERENÇA", "REVENUE, COSTS AND DIFFERENCE"))
            summary += listOf(7, 8).map { Row(total[it].first, total[it].second) }
            // Field 9 gets its own style-3 total row with a fixed label, instead of being a plain
            // row.
            summary += sheetTotal(sheetT(english, "TOTAL LÍQUIDO · RECEITA − CUSTO", "NET TOTAL · REVENUE − COST"), total[9].second)
            summary += sheetSection(sheetT(english, "INDICADORES DE RENTABILIDADE", "PROFITABILITY INDICATORS"))
            summary += (10..14).map { Row(total[it].first, total[it].second) }
            summary += sheetSection(sheetT(english, "BASE DE CÁLCULO", "CALCULATION BASIS"))
            summary += WorkdayReportPresentation.notes(workdays, english).map { Row(it) }
        }
        // Warnings are appended whether or not workdays exist, and each one is labelled Notice.
        summary += FinancialPeriodPresentation.warnings(report, english).map {
            Row(sheetT(english, "Atenção", "Notice"), it)
        }

        // When workdays is null, this sheet holds only the shared header.
        val dayRows = context.toMutableList()
        report.workdays?.let { workdays ->
            workdays.days.forEach { day ->
                dayRows += sheetSection(sheetT(english, "JORNADA TOTAL · ", "TOTAL WORKDAY · ") + day.day)
                val fields = WorkdayReportPresentation.fields(day, english, report.range.zone)
                // O campo 9 (líquido) vai no subtotal do dia.
                dayRows += (listOf(0, 1, 15, 16, 17, 18, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14)).map {
                    Row(fields[it].first, fields[it].second)
                }
                dayRows += sheetTotal(sheetT(english, "SUBTOTAL LÍQUIDO DO DIA", "DAILY NET SUBTOTAL"), fields[9].second)
            }
            dayRows += sheetSection(sheetT(english, "FECHAMENTO DO PERÍODO", "PERIOD TOTALS"))
            val total = WorkdayReportPresentation.fields(workdays.total, english, report.range.zone)
            // Fields 2, 3, 7, 8 and 9 of the period total are all styled as totals here, keeping
            // their own labels.
            dayRows += listOf(2, 3, 7, 8, 9).map { sheetTotal(total[it].first, total[it].second) }
        }

        val entryRows = context.toMutableList()
        entryRows += Row(sheetT(english, "Filtro dos detalhes", "Detail filter"), FinancialPeriodPresentation.filterLabel(filter, english))
        val selected = FinancialPeriodPresentation.rows(report, filter)
        // Rides are numbered from one, so index 0 becomes "RIDE 1 · " followed by the provider
        // label.
        selected.forEachIndexed { index, entry ->
            entryRows += sheetSection(sheetT(english, "CORRIDA ", "RIDE ") + "${index + 1} · ${FinancialPeriodPresentation.provider(entry, english)}")
            // Only fieldIndex 0 is marked literal, so just the first detail row of each ride
            // carries that flag.
            entryRows += FinancialPeriodPresentation.detailFields(entry, report, english).mapIndexed { fieldIndex, (label, value) ->
                Row(label, value, literal = fieldIndex == 0)
            }
        }
        // If the filter selects nothing, the sheet still has the header, the filter row and a
        // total of "0".
        entryRows += sheetTotal(sheetT(english, "TOTAL DE REGISTROS NESTE FILTRO", "TOTAL RECORDS IN THIS FILTER"), selected.size.toString())
        entryRows += Row(sheetT(english, "Aceita não significa concluída nem pagamento recebido.", "Accepted does not mean completed or payment received."))

        return listOf(
            Sheet(sheetT(english, "Resumo", "Summary"), summary),
            Sheet(sheetT(english, "Jornadas", "Workdays"), dayRows),
            Sheet(sheetT(english, "Corridas", "Rides"), entryRows)
        )
    }

    /**
     * Each sheet adds a blank line, its uppercased title, then its rows. For example,
     * Row("Period", "May") becomes "Period: May", while a blank or whitespace-only value prints
     * just the label.
     */
    fun printLines(
        report: FinancialPeriodReport,
        filter: FinancialReportFilter,
        english: Boolean = false
    ): List<String> = sheets(report, filter, english).flatMap { sheet ->
        listOf("", sheet.title.uppercase()) + sheet.rows.map {
            if (it.value.isBlank()) it.label else "${it.label}: ${it.value}"
        }
    }
}
