/*
 * Builds the explanation text for one of nineteen workday report metrics, in Portuguese by default
 * or in English on request. The metric index selects a fixed definition, with time and distance
 * worded differently for daily and multi-day reports, and a list of other report fields that the
 * metric is derived from. The current entries of those fields are quoted from the context beneath
 * the definition. Notes for rate metrics follow, then caveats about open periods, missing workday
 * data and unknown costs. Everything is returned as a single WorkdayMetricDetail.
 */
package br.com.calvizo.app

object WorkdayMetricDetails {
    /**
     * The index must lie within context.fields and between 0 and 18. Because fields is read first,
     * an index past its end fails with an index exception before the unknown-metric error is
     * reached.
     */
    fun describe(index: Int, context: WorkdayMetricContext, english: Boolean = false): WorkdayMetricDetail {
        // Chooses between each paired Portuguese and English literal according to the english
        // flag.
        fun pick(pt: String, en: String) = if (english) en else pt
        // This is the metric's own entry; its first and second values become the first two
        // arguments of the returned detail.
        val field = context.fields[index]
        val definition = when (index) {
            0 -> pick("Conta opera\u00e7\u00f5es encerradas e jornadas em aberto; um registro antigo encerrado tamb\u00e9m conta como uma jornada.", "Counts closed operations and open work periods; a closed legacy record also counts as one period.")
            1 -> pick("Conta as jornadas que ainda n\u00e3o foram encerradas.", "Counts work periods that have not been closed yet.")
            // Time and distance depend on context.daily: a daily report explains one first-to-last
            // span, while a longer period explains a sum of those daily spans.
            2 -> if (context.daily) pick("Tempo do dia = \u00faltimo t\u00e9rmino \u2212 primeiro in\u00edcio, incluindo os intervalos entre jornadas. Se estiver em aberto, o tempo \u00e9 parcial at\u00e9 a atualiza\u00e7\u00e3o do relat\u00f3rio.", "Daily time = last end \u2212 first start, including gaps between work periods. An open period has partial time up to the report update.") else pick("Tempo do per\u00edodo = soma dos intervalos di\u00e1rios entre o primeiro in\u00edcio e o \u00faltimo t\u00e9rmino. Inclui os intervalos entre jornadas do mesmo dia.", "Period time = sum of daily spans from first start to last end. Includes gaps between work periods on the same day.")
            3 -> if (context.daily) pick("Km do dia = \u00faltimo km final \u2212 primeiro km inicial. Inclui deslocamentos entre jornadas do mesmo dia.", "Daily distance = last final odometer \u2212 first initial odometer. Includes distance between work periods on the same day.") else pick("Km do per\u00edodo = soma das diferen\u00e7as di\u00e1rias entre o \u00faltimo km final e o primeiro km inicial.", "Period distance = sum of daily differences between last final and first initial odometer.")
            4 -> pick("Conta corridas aceitas pela data do aceite no per\u00edodo, inclusive as posteriormente conclu\u00eddas.", "Counts accepted rides by acceptance date in the period, including those later completed.")
            5 -> pick("Conta corridas conclu\u00eddas pela data da conclus\u00e3o no per\u00edodo.", "Counts completed rides by completion date in the period.")
            6 -> pick("Conta recusas pela data da oferta, ou pela data da decis\u00e3o quando a data da oferta n\u00e3o foi registrada.", "Counts declines by offer date, or decision date when the offer date was not recorded.")
            7 -> pick("Receita = soma dos valores conhecidos das corridas conclu\u00eddas no per\u00edodo. Hist\u00f3rico parcial ou tarifa ausente n\u00e3o vira receita zero. N\u00e3o comprova cr\u00e9dito banc\u00e1rio.", "Revenue = sum of known fares for rides completed in the period. Partial history or missing fares do not become zero revenue. This is not proof of a bank credit.")
            8 -> pick("Custo = soma de (km de cada opera\u00e7\u00e3o \u00d7 custo/km salvo nessa opera\u00e7\u00e3o). N\u00e3o usa o custo/km atual, n\u00e3o cobra intervalos nem soma novamente custos das corridas. O detalhamento por opera\u00e7\u00e3o n\u00e3o est\u00e1 dispon\u00edvel neste resumo.", "Cost = sum of (each operation's distance \u00d7 its saved cost/km). Does not use the current rate, charge gaps or add ride costs again. Per-operation breakdown is not available in this summary.")
            9 -> pick("Resultado = receita contabilizada \u2212 custo da jornada. S\u00f3 \u00e9 informado quando as duas bases s\u00e3o conhecidas.", "Net result = recorded revenue \u2212 work cost. Only shown when both inputs are known.")
            10 -> pick("Receita por km = receita contabilizada \u00f7 km total do per\u00edodo. \u00c9 receita bruta, antes do custo.", "Revenue per km = recorded revenue \u00f7 total distance in the period. This is gross revenue before costs.")
            11 -> pick("Receita por hora = receita contabilizada \u00f7 tempo total em horas. \u00c9 receita bruta, antes do custo.", "Revenue per hour = recorded revenue \u00f7 total time in hours. This is gross revenue before costs.")
            12 -> pick("L\u00edquido por hora = resultado da jornada \u00f7 tempo total em horas.", "Net per hour = work net result \u00f7 total time in hours.")
            13 -> pick("Conclu\u00eddas por hora = quantidade de corridas conclu\u00eddas \u00f7 tempo total em horas.", "Completed per hour = number of completed rides \u00f7 total time in hours.")
            14 -> pick("Km por hora = km total \u00f7 tempo total em horas.", "Km per hour = total distance \u00f7 total time in hours.")
            15 -> pick("Primeiro hod\u00f4metro inicial registrado no dia; n\u00e3o \u00e9 a soma dos hod\u00f4metros das opera\u00e7\u00f5es.", "First initial odometer recorded for the day; this is not a sum of operation odometers.")
            16 -> pick("\u00daltimo hod\u00f4metro final registrado no dia. Jornada em aberto n\u00e3o fornece fechamento definitivo.", "Last final odometer recorded for the day. An open work period has no final closing reading.")
            17 -> pick("Primeiro hor\u00e1rio de in\u00edcio registrado no dia, no fuso do relat\u00f3rio.", "First start time recorded for the day, in the report's time zone.")
            18 -> pick("\u00daltimo hor\u00e1rio de t\u00e9rmino registrado no dia, no fuso do relat\u00f3rio. Jornada em aberto n\u00e3o fornece t\u00e9rmino definitivo.", "Last end time recorded for the day, in the report's time zone. An open work period has no final end time.")
            else -> error("Unknown workday metric: $index")
        }
        // Indexes of the report fields each metric is derived from
        val inputIndexes = when (index) {
            // Entries point at other metric indexes. For example, net result (9) lists revenue (7)
            // and cost (8), and revenue per km (10) lists revenue (7) and distance (3). Metrics 1,
            // 4–6 and 15–18 fall through to no inputs.
            0 -> listOf(1)
            // Multi-day time and distance quote no inputs; daily ones cite first start and last
            // end (17, 18) or the odometers (15, 16).
            2 -> if (context.daily) listOf(17, 18) else emptyList()
            3 -> if (context.daily) listOf(15, 16) else emptyList()
            7 -> listOf(5)
            8 -> listOf(0)
            9 -> listOf(7, 8)
            10 -> listOf(7, 3)
            11 -> listOf(7, 2)
            12 -> listOf(9, 2)
            13 -> listOf(5, 2)
            14 -> listOf(3, 2)
            else -> emptyList()
        }
        // Paragraphs are collected in display order: definition, quoted inputs, rate notes, then
        // context caveats.
        val details = buildList {
            add(definition)
            if (inputIndexes.isNotEmpty()) {
                // Each input becomes a line "first: second" from that field's pair, under a
                // heading; for index 12 that gives two lines, for fields 9 and 2. Every referenced
                // index must also exist in context.fields.
                add(pick("Bases do relat\u00f3rio:", "Report inputs:") + "\n" + inputIndexes.joinToString("\n") { context.fields[it].let { pair -> "${pair.first}: ${pair.second}" } })
            }
            // Indexes 10–14 are the ratio metrics, each dividing by a distance or a time.
            if (index in 10..14) add(pick("Exige jornada completa e divisor positivo.", "Requires complete workday data and a positive divisor."))
            // Only 11–14 divide by hours; revenue per km (10) does not, so it skips the duration
            // note.
            if (index in 11..14) add(pick("O c\u00e1lculo usa a dura\u00e7\u00e3o integral; o tempo exibido \u00e9 resumido em minutos.", "Calculation uses full recorded duration; displayed time is summarized in minutes."))
            // These caveats depend only on the context, so they are appended to every metric's
            // text whatever the index.
            if (context.openPeriods > 0) add(pick("H\u00e1 jornada em aberto: valores parciais; custos e taxas podem ficar indispon\u00edveis at\u00e9 o encerramento.", "An open work period has partial values; costs and rates may remain unavailable until it is closed."))
            if (context.missingJournal) add(pick("Faltam dados da Jornada. Aus\u00eancias continuam como N\u00e3o informado, sem estimar valores.", "Workday data is missing. Missing values remain Not recorded; no values are estimated."))
            if (context.unknownCosts > 0) add(pick("Registros sem custo/km conhecido: ${context.unknownCosts}. Custo desconhecido n\u00e3o \u00e9 zero.", "Records with no known cost/km: ${context.unknownCosts}. Unknown cost is not zero."))
        }
        // The definition is passed on its own and again as the first paragraph of the details
        // text, which is joined with blank lines.
        return WorkdayMetricDetail(field.first, field.second, context.periodLabel, definition, details.joinToString("\n\n"))
    }
}
