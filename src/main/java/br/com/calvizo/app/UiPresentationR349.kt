/*
 * Chooses layout and text sizes for screens shown with large font scaling. It decides whether a
 * width fits two columns, whether field controls should stack, and the largest value text size
 * that fits a measured width. It also shortens known Portuguese and English labels and picks short
 * metric captions by identifier. The numeric functions fall back to one column, stacked controls
 * or the 16 sp floor when a number is NaN or infinite.
 */
package br.com.calvizo.app

/** Presentation policy for high-font Android layouts; it does not alter domain calculations. */
object UiPresentationR349 {
    /**
     * Value text floor in sp; fitValue uses the same 16 as its lower bound.
     */
    const val minimumValueSp: Float = 16f

    fun columns(widthDp: Float, fontScale: Float): Int {
        if (widthDp.isNaN() || widthDp.isInfinite() || fontScale.isNaN() || fontScale.isInfinite()) return 1
        // Scales below 1 are raised to 1, so a small font setting never lowers the threshold below
        // its base.
        val safeScale = fontScale.coerceAtLeast(1f)
        // The threshold is two 280 dp columns scaled by font size, plus 8 dp. At scale 1 it needs
        // 288 dp, so a 320 dp width gives 2 columns. At scale 1.3 it needs 372 dp, so the same 320
        // dp gives 1.
        val requiredTwoColumns = (280f * safeScale) + 8f
        return if (widthDp >= requiredTwoColumns) 2 else 1
    }

    fun stackFieldControls(widthDp: Float, fontScale: Float): Boolean {
        if (widthDp.isNaN() || widthDp.isInfinite() || fontScale.isNaN() || fontScale.isInfinite()) return true
        val safeScale = fontScale.coerceAtLeast(1f)
        // At scale 1.5 the limit is 540 dp, so a 411 dp screen stacks; at scale 1 the same screen
        // does not.
        return widthDp < 360f * safeScale
    }

    fun fitValue(preferredSp: Float, availablePx: Float, measure: (Float) -> Float): Float {
        val preferred = if (preferredSp.isNaN() || preferredSp.isInfinite()) 16f else preferredSp.coerceAtLeast(16f)
        if (availablePx.isNaN() || availablePx.isInfinite() || availablePx <= 0f) return 16f
        // The search below assumes the width returned by measure grows with text size.
        if (measure(preferred) <= availablePx) return preferred
        // If even the floor overflows, 16 is still returned, so the text may exceed the space.
        if (measure(16f) > availablePx) return 16f
        // Binary search for the largest size that still fits.
        var low = 16f
        var high = preferred
        // Each step keeps low fitting and high not fitting, and halves the gap between them. After
        // 14 steps the gap is (preferred − 16) / 16384, about 0.001 sp when preferred is 32.
        repeat(14) {
            val candidate = (low + high) / 2f
            if (measure(candidate) <= availablePx) low = candidate else high = candidate
        }
        return low
    }

    /**
     * Matching is exact and case-sensitive. Unknown text is returned unchanged, and the first
     * entry maps to itself.
     */
    fun label(full: String): String = when (full) {
        "Ofertado nas aceitas" -> "Ofertado nas aceitas"
        "Aceita · recebimento a conferir" -> "Aceita · conferir"
        "Recebimento registrado em outra data" -> "Recebido em outra data"
        "Recebimentos confirmados" -> "Recebimentos"
        "Recebido confirmado" -> "Recebido"
        "Lucro previsto da jornada" -> "Lucro prev."
        "Lucro estimado da jornada" -> "Lucro prev."
        "Gasto estimado da jornada" -> "Gasto estim."
        "Offered on accepted rides" -> "Accepted offers"
        "Accepted · receipt to verify" -> "Accepted · review"
        "Confirmed receipts" -> "Received"
        "Receipt recorded on another date" -> "Receipt on another date"
        "Estimated workday profit" -> "Est. profit"
        "Estimated workday expense" -> "Est. expense"
        else -> full
    }

    /**
     * full is used only for an unknown id, and is then returned whatever en says. For example,
     * metricLabel("received", x, true) gives "Received".
     */
    fun metricLabel(id: String, full: String, en: Boolean): String = when (id) {
        "received" -> if (en) "Received" else "Recebido"
        "journey_km" -> if (en) "Workday km" else "Km rodados"
        "profit_margin" -> if (en) "Est. margin" else "Margem prev."
        "km_per_workday" -> if (en) "Km / day" else "Km / dia"
        "ticket_average" -> if (en) "Average fare" else "Ticket médio"
        "hours_per_workday" -> if (en) "Hours / day" else "Horas / dia"
        "journey_hours" -> if (en) "Workday hours" else "Horas jornada"
        "worked_days" -> if (en) "Workdays" else "Dias trabalhados"
        "net_per_hour" -> if (en) "Est. profit / h" else "Lucro prev. / h"
        "rides_per_hour" -> if (en) "Received rides / h" else "Recebidas / h"
        "received_count" -> if (en) "Receipts" else "Recebidas"
        "journey_cost" -> if (en) "Est. cost" else "Custo prev."
        "unresolved" -> if (en) "Unconfirmed" else "Sem decisão"
        "revenue_per_km" -> if (en) "Received / km" else "Recebido / km"
        "revenue_per_hour" -> if (en) "Received / h" else "Recebido / h"
        "journey_net" -> if (en) "Est. profit" else "Lucro prev."
        "missing_cost_records" -> if (en) "Missing cost" else "Sem custo"
        "received_trip_km" -> if (en) "Ride km" else "Km corridas"
        else -> full
    }
}
