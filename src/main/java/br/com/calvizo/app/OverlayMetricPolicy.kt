/*
 * Resolves which metric ids an overlay shows from its model, presentation mode and saved
 * comma-separated lists. Every listed model fixes totalKm, totalMin and fare, which are removed
 * from the available ids, while unknown models fix nothing. The "trio" model always shows three
 * ids; other models follow the mode.
 */
package br.com.calvizo.app

/** Decides which metrics each overlay model shows. */
object OverlayMetricPolicy {
    private val fixedByModel = listOf(
        "original", "strip", "technical", "column",
        "panel_v2", "strip_v2", "tower_v2", "trio"
    ).associateWith { setOf("totalKm", "totalMin", "fare") }

    fun fixed(model: String?): Set<String> = fixedByModel[model].orEmpty()

    fun available(model: String?): List<String> =
        DisplayPreferences.allMetrics.filterNot { it in fixed(model) }

    /**
     * The cleaned list must contain three valid distinct ids, and only the first three are kept;
     * anything shorter falls back to the default trio.
     */
    fun trio(saved: String?): List<String> =
        clean(saved, "trio").take(3).takeIf { it.size == 3 } ?: listOf("perKm", "perHour", "estimatedCost")

    fun effective(model: String?, mode: String?, selected: String?, summarySaved: String?, limit: Int, trioSaved: String?): List<String> =
        if (model == "trio") trio(trioSaved) else metrics(model, mode, selected, summarySaved, limit)

    /**
     * The text is split on commas, trimmed and deduplicated, and only ids available to the model
     * are kept, so null or blank input gives an empty list.
     */
    private fun clean(saved: String?, model: String?): List<String> =
        saved.orEmpty().split(',').map(String::trim).distinct().filter { it in available(model) }

    /**
     * Saved ids come first, then defaults, then any remaining available ids, and the first two
     * distinct ones are kept, so a single saved id is padded from the defaults.
     */
    fun summary(saved: String?, model: String?): List<String> =
        (clean(saved, model) + DisplayPreferences.defaultMetrics + available(model))
            .distinct().filter { it in available(model) }.take(2)

    fun metrics(model: String?, mode: String?, selected: String?, summarySaved: String?, limit: Int): List<String> {
        val ids = when (OfferPresentation.mode(mode)) {
            "full" -> available(model)
            "summary" -> summary(summarySaved, model)
            else -> clean(selected, model).ifEmpty { DisplayPreferences.defaultMetrics.filter { it in available(model) } }
        }
        // A limit below 1 is treated as 1.
        return ids.take(limit.coerceAtLeast(1))
    }
}
