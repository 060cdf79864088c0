package br.com.calvizo.app

/**
 * Builds the learning view from history and portfolio summaries. When the portfolio is
 * unavailable, readExamples and each provider's counts are null rather than zero. providers always
 * holds the two listed package names, each with its active and inactive row counts.
 */
object OfferLearningPresentationR345 {
    fun build(requested: Boolean, connected: Boolean, history: OfferValidatedLearningR335.Summary?, portfolio: OfferFormatLearningStoreR345.Summary, historyPartial: Boolean = false) = OfferLearningViewR345(
        requested = requested, connected = connected, cards = history?.cards,
        readExamples = if (portfolio.available) portfolio.rows.sumOf { it.validatedExamples } else null,
        events = history?.validatedEvents,
        providers = listOf("com.ubercab.driver", "com.app99.driver").map { provider ->
            val rows = portfolio.rows.filter { it.provider == provider }
            OfferLearningProviderR345(provider, if (portfolio.available) rows.count { it.active } else null, if (portfolio.available) rows.count { !it.active } else null)
        }, historyPartial = historyPartial, portfolioAvailable = portfolio.available,
    )
}
