/*
 * Counts the rows for one choice and sums their positive finite amounts, which are rounded to
 * cents.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.math.RoundingMode

object DecisionTotals {
    data class Total(val count: Int, val amount: Double)

    fun forChoice(rows: List<Pair<String, Double>>, choice: String): Total {
        val matching = rows.filter {
            it.first == choice &&
                !it.second.isNaN() && !it.second.isInfinite() && it.second > 0.0
        }
        val sum = matching.fold(BigDecimal.ZERO) { total, row ->
            total + BigDecimal.valueOf(row.second).setScale(2, RoundingMode.HALF_UP)
        }
        return Total(matching.size, sum.toDouble())
    }
}
