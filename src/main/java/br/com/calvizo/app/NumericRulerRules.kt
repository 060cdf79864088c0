/*
 * Backs a ruler slider whose maximum must be 5, 12 or 100. read turns text into a position clamped
 * to that range. steps gives the count of interior stops. selection turns a dragged position back
 * into locale text snapped to the step.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs

object NumericRulerRules {
    fun maximum(value: Double?): Double? =
        value?.takeIf { it == 5.0 || it == 12.0 || it == 100.0 }

    fun read(text: String, maximum: Double): NumericRulerReading? {
        val safeMaximum = maximum(maximum) ?: return null
        val value = DriverCostBreakdownRules.number(text)
        return NumericRulerReading(
            value = value,
            position = value?.coerceIn(0.0, safeMaximum)?.toFloat() ?: 0f,
            outsideRange = value != null && value > safeMaximum
        )
    }

    fun steps(maximum: Double, step: Double): Int {
        val safeMaximum = maximum(maximum) ?: return 0
        if (!step.isFinite() || step <= 0.0) return 0
        // Returns max/step minus one when the step divides the maximum, within 1e-6, into 1 to
        // 2000 parts; for example, 12 with step 0.5 gives 23, and 100 with step 3 gives 0.
        val exact = safeMaximum / step
        val rounded = kotlin.math.round(exact)
        return when {
            rounded in 1.0..2_000.0 && abs(exact - rounded) < 1.0e-6 ->
                rounded.toInt() - 1
            else -> 0
        }
    }

    fun selection(
        position: Float,
        maximum: Double,
        step: Double,
        english: Boolean = false
    ): String? {
        val maximumValue = maximum(maximum) ?: return null
        if (!position.isFinite() || !step.isFinite() || step <= 0.0) return null
        val coerced = position.toDouble().coerceIn(0.0, maximumValue)
        var value = BigDecimal.valueOf(coerced)
        // The ends stay exact. Between them, a step that does not divide the maximum, and is not
        // the maximum itself, rounds the value to cents; otherwise the value snaps to the nearest
        // multiple, so 3.26 with step 0.5 becomes 3.5.
        if (coerced != 0.0 && coerced != maximumValue) {
            value = if (steps(maximumValue, step) <= 0 && step != maximumValue) {
                value.setScale(2, RoundingMode.HALF_UP)
            } else {
                value
                    .divide(BigDecimal.valueOf(step), 0, RoundingMode.HALF_UP)
                    .multiply(BigDecimal.valueOf(step))
            }
        }
        value = value.coerceIn(
            minimumValue = BigDecimal.ZERO,
            maximumValue = BigDecimal.valueOf(maximumValue)
        )
        val normalized = value.stripTrailingZeros().toPlainString()
        return if (english) normalized else normalized.replace('.', ',')
    }

    fun label(value: Double, english: Boolean = false): String {
        // Throws IllegalArgumentException for NaN or infinity.
        require(value.isFinite())
        val decimal = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
        return if (english) decimal else decimal.replace('.', ',')
    }
}
