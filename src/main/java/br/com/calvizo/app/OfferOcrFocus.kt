package br.com.calvizo.app

/**
 * Seleciona uma única oferta quando um frame contém mais de um cartão,
 * como a Uber Comfort em destaque acima da UberX.
 */
object OfferOcrFocus {
    private val money = Regex("r\\$\\s*[0-9]", RegexOption.IGNORE_CASE)
    private val auxiliary = Regex("/\\s*(km|min|h)\\b|inclu[ií]d|tarifa\\s+base", RegexOption.IGNORE_CASE)
    private val leg: Regex
        get() = AutomaticOfferRules.observedLegCandidate
    // Nomes de produto Uber exibidos como cabeçalho de cartão.
    private val uberProduct = Regex("^(?:uber\\s*x|(?:business\\s+)?comfort|black|priority)(?:\\s+exclusivo)?$", RegexOption.IGNORE_CASE)
    private val action = Regex("\\b(aceitar|selecionar)\\b", RegexOption.IGNORE_CASE)
    private fun prices(lines: List<Line>, provider: String?) =
        lines.filter {
            // Valores auxiliares (por km/min/h, incluídos, tarifa base) não compõem a tarifa.
            val withoutAuxiliary = AutomaticOfferRules.withoutAuxiliaryAmounts(it.text, provider)
            // Lines with zero or negative height are dropped. Sorting by height puts the tallest
            // price first.
            money.containsMatchIn(withoutAuxiliary) && !auxiliary.containsMatchIn(withoutAuxiliary) && it.bottom > it.top
        }.sortedByDescending { it.bottom - it.top }

    fun select(lines: List<Line>, provider: String?): Selection? {
        // Ambiguity is checked on the raw text, before spacing normalization could hide it.
        if (OfferTextSpacing.ambiguousFare(lines.joinToString("\n") { it.text })) return null

        // Normaliza o espaçamento do texto OCR antes da seleção; linhas inalteradas são mantidas.
        val normalizedLines = lines.map {
            val normalized = OfferTextSpacing.normalize(it.text)
            // Unchanged lines keep the same instance.
            if (normalized == it.text) it else it.copy(text = normalized)
        }
        val selected = selectNormalized(normalizedLines, provider) ?: return null

        // Mapeia as linhas selecionadas de volta à captura original; sem
        // correspondência única, não há seleção.
        val originalLines = selected.lines.map { normalized ->
            lines.singleOrNull {
                it.top == normalized.top && it.bottom == normalized.bottom &&
                    OfferTextSpacing.normalize(it.text) == normalized.text
            } ?: return null
        }
        return selected.copy(lines = originalLines)
    }

    private fun selectNormalized(lines: List<Line>, provider: String?): Selection? {
        // Any provider other than these two gets no selection. A null provider gets none either.
        if (provider !in setOf("com.ubercab.driver", "com.app99.driver")) return null
        if (provider == "com.ubercab.driver") {
            val headers = lines.filter { uberProduct.matches(it.text.trim()) }
            val lineAmounts = prices(lines, provider)
            val rawContext = lines.joinToString("\n") { it.text }
            val normalizedLegCount = leg.findAll(AutomaticOfferRules.normalizeKnownLegs(rawContext, provider)).count()
            // Several cards are assumed when there is more than one product header, or more than
            // one price together with more than two legs.
            val seemsMultipleCards = headers.size > 1 || (lineAmounts.size > 1 && normalizedLegCount > 2)
            // Evita selecionar cegamente um painel quando a resolução mescla os dois cards.
            if (seemsMultipleCards) {
                // Headers sharing the same top cannot be told apart, so the frame is rejected.
                if (lineAmounts.size < 2 || headers.map { it.top }.distinct().size != headers.size) return null
                val topPrice = lineAmounts.first()
                // The tallest price must be at least 1.5 times the height of the second tallest,
                // because prices are sorted by height. For example, heights 30 and 20 pass, but 29
                // and 20 do not.
                if (topPrice.bottom - topPrice.top < (lineAmounts[1].bottom - lineAmounts[1].top) * 1.5) return null
                // Only a header just above the top price counts. The gap may be at most three
                // price heights (90 for a height of 30), and no other price may sit between them.
                // The lowest such header wins.
                val priorHeader = headers.filter { it.bottom <= topPrice.top && topPrice.top - it.bottom <= (topPrice.bottom - topPrice.top) * 3 &&
                    lineAmounts.none { price -> price !== topPrice && price.top >= it.bottom && price.bottom <= topPrice.top } }
                    .maxByOrNull { it.top } ?: return null
                // The focused card runs from its header down to the top of the next header. With
                // no later header, it runs to the end of the frame.
                val nextHeader = headers.filter { it.top > priorHeader.top }.minOfOrNull { it.top } ?: Int.MAX_VALUE
                val focused = lines.filter { it.top >= priorHeader.top && it.bottom <= nextHeader }
                // If focusing removed no line, the cards were not separated, so there is no
                // selection.
                if (focused.size == lines.size) return null
                return selectSingleCard(focused, provider)
            }
        }
        return selectSingleCard(lines, provider)
    }

    private fun selectSingleCard(lines: List<Line>, provider: String?): Selection? {
        val context = lines.joinToString("\n") { it.text }
        val activeActions = lines.filter { AutomaticOfferRules.isLiveActionLine(it.text, context, provider) }
        if (activeActions.isEmpty()) return null
        val normalizedPrices = prices(lines, provider)
        // Na 99, em modo negocia, o valor de "aceitar por R$" só é usado como
        // tarifa quando aparece em pelo menos duas linhas de valor.
        val ninetyNineNegotiatedFare = if (provider == "com.app99.driver") {
            Regex("\\bnegocia\\b", RegexOption.IGNORE_CASE).takeIf { it.containsMatchIn(context) }?.let {
                // A fronteira final é apenas o fim do valor monetário.
                Regex("aceitar\\s+por\\s+r\\$\\s*([0-9]+[.,][0-9]{2})(?![0-9.,])", RegexOption.IGNORE_CASE)
                    .findAll(context)
                    .mapNotNull { it.groupValues[1].replace(',', '.').toDoubleOrNull() }
                    .distinct()
                    .singleOrNull()
            }
        } else null
        // A row counts only if its single distinct amount equals the negotiated fare. A row with
        // extra amounts is excluded.
        val negotiatedRows = ninetyNineNegotiatedFare?.let { fare ->
            normalizedPrices.filter { row ->
                Regex("r\\$\\s*([0-9]+[.,][0-9]{2})(?![0-9.,])", RegexOption.IGNORE_CASE)
                    .findAll(row.text).mapNotNull { it.groupValues[1].replace(',', '.').toDoubleOrNull() }
                    .distinct().toList() == listOf(fare)
            }
        }.orEmpty()
        val ninetyNineNegotiationWithoutRepeatedFare = negotiatedRows.size >= 2
        val headers = if (provider == "com.ubercab.driver")
            lines.filter { uberProduct.matches(it.text.trim()) } else emptyList()
        val productFareRows = normalizedPrices.filter { row ->
            headers.any { header ->
                header.bottom <= row.top && row.top - header.bottom <= (row.bottom - row.top) * 3 &&
                    normalizedPrices.none { other -> other != row && other.top >= header.bottom && other.bottom <= row.top }
            }
        }
        // Two fares directly under product labels mean merged cards, so neither is chosen.
        if (productFareRows.size > 1) return null
        val immediateProductFare = productFareRows.singleOrNull()
        // Se outra tarifa abaixo do rótulo do produto não é claramente menor que a
        // tarifa do produto, a captura pode misturar cartões.
        if (immediateProductFare != null) {
            // This maxOf cannot be empty: a product fare row only exists when some header's bottom
            // is at or above its top.
            val activeProductLabel = headers.filter { it.bottom <= immediateProductFare.top }.maxOf { it.top }
            if (normalizedPrices.any { row ->
                row != immediateProductFare && row.top >= activeProductLabel &&
                    (immediateProductFare.bottom - immediateProductFare.top) < (row.bottom - row.top) * 1.5
            }) return null
        }
        val ratePrices = if (provider == "com.ubercab.driver") lines.mapNotNull { line ->
            Regex("r\\$\\s*([0-9]+[.,][0-9]{2})\\s*/\\s*km\\b", RegexOption.IGNORE_CASE).find(line.text)
                ?.groupValues?.get(1)?.replace(',', '.')?.toDoubleOrNull()?.let { line to it }
        } else emptyList()
        // Na Uber, o total e a taxa "R$/km" podem ficar em linhas separadas; o
        // total logo acima da taxa é confirmado pela razão tarifa/km.
        val activeRatePrice = if (immediateProductFare != null) null else ratePrices.singleOrNull()?.let { (rateLine, rate) ->
            normalizedPrices.filter {
                it.bottom <= rateLine.top && rateLine.top - it.bottom <= (it.bottom - it.top) * 3
            }.filter { price ->
                val nearbyLegs = lines.filter {
                    it.top >= rateLine.bottom &&
                        Regex("min(?:utos?)?\\s*\\([^)]*(?:km|m)\\s*\\)", RegexOption.IGNORE_CASE).containsMatchIn(it.text)
                }
                if (nearbyLegs.size != 2) return@filter false
                val parsed = AutomaticOfferRules.parse((listOf(price) + nearbyLegs + activeActions).distinct().joinToString("\n") { it.text }, provider) as? OfferParseResult.Ready ?: return@filter false
                val totalKm = parsed.offer.pickupKm + parsed.offer.rideKm
                // The fare divided by the total km must match the R$/km rate within 0.011. For
                // example, 25.00 over 4 + 6 km gives 2.50, which matches a rate of 2.50.
                kotlin.math.abs(parsed.offer.fare / totalKm - rate) <= 0.011
            }.singleOrNull()
        }
        val mainFare: Line = when {
            immediateProductFare != null -> immediateProductFare
            activeRatePrice != null -> activeRatePrice
            // Sem âncora de produto ou taxa, usa a linha negociada confirmada ou
            // o maior valor monetário.
            else -> (if (ninetyNineNegotiationWithoutRepeatedFare) negotiatedRows.firstOrNull()
                else normalizedPrices.firstOrNull()) ?: return null
        }
        // O valor principal deve ter altura dominante sobre o segundo maior valor;
        // os valores já foram ordenados por altura.
        if (immediateProductFare == null && activeRatePrice == null && !ninetyNineNegotiationWithoutRepeatedFare && normalizedPrices.size > 1 &&
            mainFare.bottom - mainFare.top < (normalizedPrices[1].bottom - normalizedPrices[1].top) * 1.5) return null
        val verticalDistances = lines.filter {
            it.top >= mainFare.bottom && (
                Regex("min(?:utos?)?\\s*\\([^)]*(?:km|m)\\s*\\)", RegexOption.IGNORE_CASE).containsMatchIn(it.text) ||
                    provider == "com.app99.driver" &&
                    AutomaticOfferRules.ninetyNineEnclosedLegRow.containsMatchIn(it.text))
        }
        // Exige exatamente duas linhas de tempo/distância abaixo da tarifa.
        if (verticalDistances.size != 2) return null
        // Cada linha deve conter exatamente uma perna, em ordem vertical.
        val activeLegs = verticalDistances
            .filter { leg.findAll(AutomaticOfferRules.normalizeKnownLegs(it.text, provider)).count() == 1 }
            .sortedBy { it.top }
        // The legs must not overlap vertically. The first must end before the second starts.
        if (activeLegs.size != 2 || activeLegs[0].bottom > activeLegs[1].top) return null
        // Início da janela do cartão ativo: rótulo do produto, tarifa ancorada
        // pela taxa ou três alturas acima da tarifa.
        val activeActionWindowStart = when {
            // mainFare is the product fare here, so the same header as above exists and maxOf does
            // not throw.
            immediateProductFare != null -> headers.filter { it.bottom <= mainFare.top }.maxOf { it.top }
            activeRatePrice != null -> mainFare.top
            else -> mainFare.top - (mainFare.bottom - mainFare.top) * 3
        }
        val implicitNinetyNine = AutomaticOfferRules.hasImplicitNinetyNineOffer(context, provider)
        val orderedActions = activeActions.filter {
            (implicitNinetyNine && it.top >= activeActionWindowStart) ||
                // Ações na altura da última perna ou abaixo pertencem ao cartão.
                (it.top >= activeLegs.last().top) ||
                (provider == "com.app99.driver" && it.bottom <= mainFare.top &&
                    Regex("toque.*para\\s+aceitar", RegexOption.IGNORE_CASE).containsMatchIn(it.text))
        }
        if (orderedActions.isEmpty()) return null
        // Linhas de cabeçalho entre o início do cartão e a primeira perna.
        val detailRows = lines.filter { it.top >= activeActionWindowStart && it.bottom <= activeLegs.first().top && OfferHeaderDetails.present(it.text) }
        // Quando a tarifa não tem centavos, inclui as linhas de taxa R$/km entre
        // a tarifa e a primeira perna.
        val splitRate = if (mainFare.text.matches(Regex("^\\s*r\\$\\s*[0-9]+\\s*$", RegexOption.IGNORE_CASE))) {
            lines.filter { it.top >= mainFare.bottom && it.bottom <= activeLegs.first().top &&
                Regex("r\\$\\s*[0-9]+[.,][0-9]{2}\\s*/\\s*km", RegexOption.IGNORE_CASE).containsMatchIn(it.text) }
        } else emptyList()
        // distinct collapses a line picked for more than one role, such as an action that is also
        // a detail row.
        val selected = (listOf(mainFare) + activeLegs + orderedActions + detailRows + splitRate).distinct()
        val selectedText = selected.joinToString("\n") { it.text }
        val parsed = AutomaticOfferRules.parse(selectedText, provider) as? OfferParseResult.Ready ?: return null
        // Os endereços vão da primeira perna até a primeira ação abaixo da última perna.
        val addressWindowEnd = orderedActions
            .filter { it.top >= activeLegs.last().bottom }
            .minOfOrNull { it.top }
            ?: Int.MAX_VALUE
        val addressLines = lines.filter { it.top >= activeLegs.first().top && it.bottom <= addressWindowEnd }.sortedBy { it.top }
        val locations = OfferLocationParser.read(addressLines.joinToString("\n") { it.text })
        val withLocations = OfferParseResult.Ready(parsed.offer.copy(
            pickupAddress = locations.pickup, destinationAddress = locations.destination,
            stops = locations.stops ?: parsed.offer.stops))
        // O topo do cartão fica um pouco acima da tarifa ativa.
        return Selection(withLocations,
            selected,
            cardTop = (mainFare.top - (mainFare.bottom - mainFare.top) * 0.8).toInt().coerceAtLeast(0),
            validationText = context)
    }

    data class Line(val text: String, val top: Int, val bottom: Int, val timeLeft: Int? = null)
    data class Selection(
        val parsed: OfferParseResult.Ready,
        val lines: List<Line>,
        // Topo estimado do cartão selecionado.
        val cardTop: Int? = null,
        // Texto completo do cartão usado na validação.
        val validationText: String? = null
    ) {
        // Linhas de cabeçalho ou com números de valor, distância ou tempo.
        val numericLines: List<Line>
            get() = lines.filter {
                OfferHeaderDetails.present(it.text) ||
                    (it.text.any(Char::isDigit) &&
                        (it.text.contains("R$", true) || it.text.contains("km", true) || it.text.contains("min", true)))
            }
    }
}
