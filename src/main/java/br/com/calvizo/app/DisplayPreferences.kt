/*
 * Turns raw saved settings into values the display can use. Numbers are clamped to fixed ranges,
 * strings are checked against allow-lists with defaults, and the ordered metric list is sanitized,
 * toggled and reordered. Offer tokens decide when pulses and jingles fire.
 */
package br.com.calvizo.app

object DisplayPreferences {
    val allMetrics = listOf("perKm", "perHour", "perMin", "totalKm", "totalMin", "fare", "estimatedCost", "estimatedBalance")
    val defaultMetrics = listOf("perKm", "perHour", "perMin")
    val allowedCardColors = listOf("charcoal", "emerald", "mint")
    val allowedFontStyles = listOf("regular", "semibold", "bold")
    /**
     * Null or blank input splits to [""], which is filtered out, so the defaults are used; "
     * fare,perKm,fare,x" gives [fare, perKm].
     */
    fun sanitizeMetrics(saved: String?): List<String> = (saved ?: "").split(',').map { it.trim() }.distinct().filter { it in allMetrics }.take(6).ifEmpty { defaultMetrics }
    fun allowMetricUpdate(current: List<String>, id: String, enabled: Boolean): List<String> {
        if (id !in allMetrics) return current
        // Enabling appends at the end, and an id added to a list that already has six entries is
        // cut off by take(6).
        val next = if (enabled) (current + id).distinct().take(6) else current.filterNot { it == id }
        // Disabling the only remaining metric returns the list unchanged, so it never becomes
        // empty.
        return next.ifEmpty { current }
    }
    fun retentionSeconds(value: Int): Int = value.coerceIn(8, 20)
    /**
     * The 500 ms is added after clamping, so 30 gives 20 s and 20500 ms.
     */
    fun retentionMillis(value: Int): Long = retentionSeconds(value) * 1000L + 500L
    fun moveMetric(current: List<String>, id: String, delta: Int): List<String> {
        val from = current.indexOf(id)
        // The delta is clamped to one step, so moving the first item up or the last item down
        // returns the list unchanged.
        val to = (from + delta.coerceIn(-1, 1))
        if (from < 0 || to !in current.indices) return current
        return current.toMutableList().apply { add(to, removeAt(from)) }
    }
    fun overlayTransparency(value: Int): Int = value.coerceIn(0, 100)
    /**
     * The alpha is truncated: transparency 40 gives 60*255/100.0 = 153.0, so 153.
     */
    fun panelAlpha(value: Int): Int = (((100 - overlayTransparency(value)) * 255) / 100.0).toInt()
    fun theme(value: String?): String = if (value == "dark") "dark" else "light"
    fun language(value: String?): String = if (value == "en") "en" else "pt"
    fun cardColor(value: String?): String = value?.takeIf { it in allowedCardColors } ?: "charcoal"
    fun fontStyle(value: String?): String = value?.takeIf { it in allowedFontStyles } ?: "semibold"
    fun fontSizeSp(value: Int): Int = value.coerceIn(12, 20)
    fun jingleVolume(value: Int): Int = value.coerceIn(0, 100)
    /** Pulses only for a fresh, valid, newer offer, using the toggle that matches its grade. */
    fun shouldPulse(grade: String?, isFresh: Boolean, sourceValid: Boolean, token: Long, lastToken: Long, green: Boolean, yellow: Boolean, red: Boolean): Boolean {
        // A token must be positive and strictly greater than the last one, so replaying the same
        // offer never pulses again.
        if (!isFresh || !sourceValid || token <= 0L || token <= lastToken) return false
        return when(grade){ "BOA"->green; "RUIM"->red; "ATENÇÃO"->yellow; else->false }
    }
    fun shouldPulseGreen(grade: String?, isFresh: Boolean, sourceValid: Boolean, token: Long, lastToken: Long, enabled: Boolean): Boolean {
        // Applies the same gates as shouldPulse, but only the green toggle counts.
        return enabled && grade == "BOA" && isFresh && sourceValid && token > 0L && token > lastToken
    }
    /**
     * An unknown id is returned as it is, and any language other than "en" gets the Portuguese
     * label.
     */
    fun label(id: String, language: String): String = (mapOf("perKm" to ("R$/km" to "BRL/km"), "perHour" to ("R$/hora" to "BRL/hour"), "perMin" to ("R$/min" to "BRL/min"), "totalKm" to ("Distância" to "Distance"), "totalMin" to ("Tempo" to "Duration"), "fare" to ("Valor bruto" to "Gross fare"), "estimatedCost" to ("Custo estimado" to "Est. cost"), "estimatedBalance" to ("Lucro estimado" to "Est. profit"))[id]?.let { if (language == "en") it.second else it.first }) ?: id
    fun shouldJingle(grade: String?, isFresh: Boolean, offerToken: Long, previousToken: Long, greenEnabled: Boolean, redEnabled: Boolean): Boolean {
        // Unlike shouldPulse, there is no source-validity check, and grades other than BOA and
        // RUIM never jingle.
        if (!isFresh || offerToken <= 0L || offerToken <= previousToken) return false
        return (grade == "BOA" && greenEnabled) || (grade == "RUIM" && redEnabled)
    }
}
