/*
 * Decides whether a ride offer shown in one of two driver apps can be cropped into a proof, and if
 * so computes the crop box and its text. resolve takes the screen size, the app package and
 * recognized text lines with their boxes. It finds one fare line, two trip legs below it, one
 * action line below those and a product header above the fare. It then checks the band they span,
 * and any failed check returns null.
 */
package br.com.calvizo.app

object OfferCaptureCropRules {
    private val price = Regex("""r\$\s*[0-9]""", RegexOption.IGNORE_CASE)
    private val leg = Regex("""\bmin(?:utos?)?\b""", RegexOption.IGNORE_CASE)
    private val product = Regex("""^(?:uber\s*x|(?:business\s+)?comfort|black|priority|pop(?:\s+nova)?)(?:\s+exclusivo)?$""", RegexOption.IGNORE_CASE)

    data class Box(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        val width: Int get() = right - left
        val height: Int get() = bottom - top
        // A box must lie within 0..max on both axes and have positive size, so Box(0, 0, 10, 0)
        // fails because its height is 0.
        fun inside(maxWidth: Int, maxHeight: Int) = left >= 0 && top >= 0 && right <= maxWidth && bottom <= maxHeight && width > 0 && height > 0
    }
    data class Line(val text: String, val box: Box, val selected: Boolean, val action: Boolean)
    data class Proof(val width: Int, val height: Int, val box: Box, val contentText: String)

    fun resolve(width: Int, height: Int, packageName: String?, lines: List<Line>, addresses: List<String> = emptyList()): Proof? {
        /**
         * Only the two listed packages pass, and a null package returns null.
         */
        if (packageName !in setOf("com.ubercab.driver", "com.app99.driver") || width <= 0 || height <= 0 || lines.isEmpty() || lines.size > 300) return null
        if (lines.any { !it.box.inside(width, height) || it.text.length > 2000 }) return null
        val selected = lines.filter { it.selected }
        /**
         * Price lines with a per-km, per-min or per-hour suffix are dropped, so "R$ 1,20/km" is
         * not taken as the fare.
         */
        val money = selected.filter { price.containsMatchIn(it.text) && !Regex("""/\s*(km|min|h)""", RegexOption.IGNORE_CASE).containsMatchIn(it.text) && !it.action }
        val fare = money.singleOrNull() ?: return null
        val legs = selected.filter { leg.containsMatchIn(it.text) && Regex("""\b(?:km|m)\b""", RegexOption.IGNORE_CASE).containsMatchIn(it.text) && it.box.top >= fare.box.bottom }.sortedBy { it.box.top }
        if (legs.size != 2 || legs[0].box.bottom > legs[1].box.top) return null
        val action = selected.filter { it.action && it.box.top >= legs.last().box.bottom }.singleOrNull() ?: return null
        /**
         * The header must end above the fare, within three fare heights; a fare 20 tall allows a
         * gap of up to 60. The lowest such header wins.
         */
        val product = lines.filter { product.matches(it.text.trim()) && it.box.bottom <= fare.box.top && fare.box.top - it.box.bottom <= fare.box.height * 3 }.maxByOrNull { it.box.top } ?: return null
        val startTop = minOf(product.box.top, selected.minOf { it.box.top })
        if (startTop > fare.box.top) return null
        /**
         * The band spans the full width, from startTop down to the action's bottom.
         */
        val scoped = lines.filter { it.box.top >= startTop && it.box.bottom <= action.box.bottom }
        if (scoped.any { it.action && it !== action } || scoped.size < 4) return null
        val recognizedAddresses = addresses.map { it.normalized() }.filter { it.length >= 8 }
        // Every unselected line other than the product header must be a known address aligned under its leg
        if (scoped.any { line ->
                if (line === product || line.selected) return@any false
                // A line starting at or below the second leg's bottom belongs to that leg; any
                // other line belongs to the first leg.
                val leg = if (line.box.top >= legs.last().box.bottom) legs.last() else legs.first()
                val text = line.text.normalized()
                line.box.top < leg.box.bottom || text.length < 3 || recognizedAddresses.none { it.contains(text) } || kotlin.math.abs(line.box.left - leg.box.left) > leg.box.height
            }) return null
        // Reject when any line crosses the top or bottom edge of the crop
        if (lines.any { (it.box.top < startTop && it.box.bottom > startTop) || (it.box.top < action.box.bottom && it.box.bottom > action.box.bottom) }) return null
        val box = Box(scoped.minOf { it.box.left }, startTop, scoped.maxOf { it.box.right }, action.box.bottom)
        /**
         * The crop must be at least 24 by 24 and smaller in area than the screen; Long products
         * avoid Int overflow.
         */
        if (!box.inside(width, height) || box.width < 24 || box.height < 24 || box.width.toLong() * box.height >= width.toLong() * height) return null
        val content = scoped.sortedWith(compareBy<Line> { it.box.top }.thenBy { it.box.left }).joinToString("\n") { it.text }
        if (content.length > 16_000) return null
        return Proof(width, height, box, content)
    }
    /**
     * Lowercases, collapses whitespace and trims, so matching ignores case and spacing.
     */
    private fun String.normalized() = lowercase().replace(Regex("""\s+"""), " ").trim()
}
