/*
 * Learns where an offer's fare and two trip legs sit on screen, then uses those learned positions
 * to regroup split OCR fragments on later screens. template() turns an already focused selection
 * into boxes: horizontal edges are scaled by screen width and vertical edges by the distance from
 * the header's top to the action button's bottom. resolve() tries every active, valid profile for
 * the provider and succeeds only when exactly one yields a result. resolveOne() merges the
 * fragments inside each box, rebuilds the line list, and reruns focus selection and validation,
 * requiring a Ready parse.
 */
package br.com.calvizo.app

import java.security.NoSuchAlgorithmException
import kotlin.math.abs

object OfferFormatLearningAdapterR345 {
    /**
     * Accepts a fare such as "R$ 12,50" with exactly two decimals.
     */
    private val fare = "^r\\$\\s*[0-9]+[.,][0-9]{2}$".toRegex(RegexOption.IGNORE_CASE)
    /**
     * Accepts a leg such as "5 min (2,3 km)" or "12 minutos (4.0 km)".
     */
    private val leg = "^[0-9]+(?:[.,][0-9]+)?\\s*min(?:utos?)?\\s*\\(\\s*[0-9]+(?:[.,][0-9]+)?\\s*km\\s*\\)$".toRegex(RegexOption.IGNORE_CASE)
    /**
     * Compared after normalized(), so "Uber   X" matches "uber x".
     */
    private val headers = setOf("uberx", "uber x", "comfort", "business comfort", "black", "priority", "99pop", "99 pop", "pop", "pgto. no app", "pagamento no app", "dinheiro")

    data class Fragment(
        val text: String,
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
        val timeLeft: Int? = null
    ) {
        fun line() = OfferOcrFocus.Line(text, top, bottom, timeLeft)
    }

    data class Resolution(
        val selection: OfferOcrFocus.Selection,
        val validationLines: List<OfferOcrFocus.Line>,
        val criticalFragments: List<Fragment>,
        val profileId: String
    )

    private fun normalized(text: String): String = text.trim().lowercase().replace(Regex("\\s+"), " ")
    /**
     * Returns the normalized word only for the four action labels, otherwise null.
     */
    private fun action(text: String): String? = normalized(text).takeIf { it in setOf("aceitar", "selecionar", "accept", "select") }
    /**
     * Requires 1..500 fragments, each with 1..2000 characters of text and a non-empty box lying
     * inside the screen.
     */
    private fun geometry(lines: List<Fragment>, width: Int, height: Int): Boolean =
        width > 0 && height > 0 && lines.size in 1..500 && lines.all { it.text.length in 1..2000 && it.left >= 0 && it.top >= 0 && it.right <= width && it.bottom <= height && it.right > it.left && it.bottom > it.top }
    /**
     * Order is fixed (fare, pickupKm, pickupMin, rideKm, rideMin) because contentKey joins these
     * values with "|".
     */
    fun values(offer: ExtractedOffer): List<Double> = listOf(offer.fare, offer.pickupKm, offer.pickupMin, offer.rideKm, offer.rideMin)
    @Throws(NoSuchAlgorithmException::class)
    fun contentKey(provider: String, offer: ExtractedOffer): String =
        OfferFormatLearningRulesR345.digest("format-content-v1|$provider|${values(offer).joinToString("|")}")

    fun template(lines: List<Fragment>, width: Int, height: Int, provider: String, focus: OfferOcrFocus.Selection): OfferFormatLearningRulesR345.Template? {
        if (!geometry(lines, width, height)) return null
        // Each focused line must match exactly one fragment by text, top and bottom, or no
        // template is produced.
        val selected = focus.lines.map { line -> lines.singleOrNull { it.text == line.text && it.top == line.top && it.bottom == line.bottom } ?: return null }
        val price = selected.singleOrNull { fare.matches(it.text.trim()) } ?: return null
        val legs = selected.filter { leg.matches(it.text.trim()) }.sortedBy { it.top }
        if (legs.size != 2) return null
        // Exactly one header and exactly one action at or below the second leg are required, so
        // ambiguous screens are rejected.
        val header = lines.filter { normalized(it.text) in headers }.singleOrNull() ?: return null
        val end = lines.filter { action(it.text) != null && it.top >= legs.last().bottom }.singleOrNull() ?: return null
        // The price must start below the header, and the gap must be no more than three price
        // heights (a 40 px price allows up to 120 px).
        if (header.bottom > price.top || price.top - header.bottom > (price.bottom - price.top) * 3) return null
        val span = (end.bottom - header.top).toDouble()
        if (span <= 0.0) return null
        // Horizontal positions relative to the screen width, vertical ones relative to the header-to-action span
        val fields = (listOf(price) + legs).map {
            // With header.top 100 and end.bottom 1100, the span is 1000, so a price top at 300
            // becomes 0.2.
            OfferFormatLearningRulesR345.Box(it.left.toDouble() / width, (it.top - header.top) / span, it.right.toDouble() / width, (it.bottom - header.top) / span)
        }
        val value = OfferFormatLearningRulesR345.Template(provider, normalized(header.text), action(end.text)!!, fields)
        return value.takeIf(OfferFormatLearningRulesR345::valid)
    }

    fun resolve(lines: List<Fragment>, width: Int, height: Int, provider: String, profiles: List<OfferFormatLearningRulesR345.Profile>): Resolution? {
        if (!geometry(lines, width, height) || profiles.size > 64) return null
        // Zero or several matching profiles both give null.
        return profiles.filter { it.active && it.template.provider == provider && OfferFormatLearningRulesR345.valid(it) }
            .mapNotNull { resolveOne(lines, width, provider, it) }.singleOrNull()
    }

    private fun resolveOne(lines: List<Fragment>, width: Int, provider: String, profile: OfferFormatLearningRulesR345.Profile): Resolution? {
        val t = profile.template
        val header = lines.singleOrNull { normalized(it.text) == t.header } ?: return null
        // This check uses a strict ">" against the header, while template() compares against the
        // last leg.
        val end = lines.singleOrNull { action(it.text) == t.action && it.top > header.bottom } ?: return null
        val span = (end.bottom - header.top).toDouble()
        if (span <= 0.0) return null
        // Collect the fragments that fall inside each learned field box
        val groups = t.fields.map { box ->
            val d = (box.top + box.bottom) / 2
            // A box from 0.20 to 0.24 has a centre of 0.22 and a tolerance of 0.014. Horizontally,
            // fragments may extend 0.025 past the left edge and 0.035 past the right.
            val max = maxOf(0.006, (box.bottom - box.top) * 0.35)
            lines.filter { line ->
                val d2 = ((line.top + line.bottom) / 2.0 - header.top) / span
                abs(d2 - d) <= max && line.left.toDouble() / width >= box.left - 0.025 && line.right.toDouble() / width <= box.right + 0.035
            }.sortedBy { it.left }.takeIf { it.size in 1..12 } ?: return null
        }
        // No fragment may belong to two fields, and fragments within a field must not overlap
        if (groups.flatten().distinct().size != groups.sumOf { it.size }) return null
        // Neighbours in a row may overlap by up to 2 px.
        if (groups.any { row -> row.zipWithNext().any { (left, right) -> left.right > right.left + 2 } }) return null
        val pieces = groups.mapIndexed { index, row ->
            val joined = row.joinToString(" ") { it.text.trim() }
            // Field 0 must read as a fare and the others as legs. For example, "R$" and "12,50"
            // join to "R$ 12,50".
            if (!(if (index == 0) fare else leg).matches(joined)) return null
            // Only leg pieces carry timeLeft, which is set to their leftmost fragment's left edge.
            Fragment(joined, row.minOf { it.left }, row.minOf { it.top }, row.maxOf { it.right }, row.maxOf { it.bottom }, row.takeIf { index > 0 }?.first()?.left)
        }
        // The three fields must be strictly stacked from top to bottom.
        if (pieces[0].bottom >= pieces[1].top || pieces[1].bottom >= pieces[2].top) return null
        val consumed = groups.flatten().toSet()
        val rebuilt = (lines.filterNot { it in consumed } + pieces).sortedWith(compareBy({ it.top }, { it.left }))
        val validationLines = rebuilt.map { it.line() }
        val selection = OfferOcrFocus.select(validationLines, provider) ?: return null
        // Falls back to the rebuilt lines joined by newlines when no validationText is provided.
        val checked = OfferOcrValidation.check(selection.validationText ?: rebuilt.joinToString("\n") { it.text }, provider, selection.parsed, validationLines)
        if (checked !is OfferParseResult.Ready) return null
        // Expand merged pieces back into their original fragments
        val originalSelected = selection.lines.flatMap { line ->
            val index = pieces.indexOfFirst { it.text == line.text && it.top == line.top && it.bottom == line.bottom }
            // Lines that came from merged pieces are replaced by the fragments that formed them.
            if (index >= 0) groups[index].map { it.line() } else listOf(line)
        }
        // Each header-detail line must trace back to exactly one fragment, or the whole resolution
        // fails.
        val headerFragments = originalSelected.filter { OfferHeaderDetails.present(it.text) }.map { line -> lines.singleOrNull { it.text == line.text && it.top == line.top && it.bottom == line.bottom } ?: return null }
        val critical = (groups.flatten() + headerFragments).distinct()
        return Resolution(selection.copy(parsed = checked, lines = originalSelected), validationLines, critical, profile.id)
    }
}
