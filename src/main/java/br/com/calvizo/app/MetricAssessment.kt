/*
 * Grades trip metrics against the driver's minimums as BOA, ATENÇÃO or RUIM, and maps each grade
 * to an ARGB color.
 */
package br.com.calvizo.app

import kotlin.math.max

object MetricAssessment {
    /**
     * A ratio of 1.0 or more is BOA and 0.8 up to 1.0 is ATENÇÃO, so 0.85 gives ATENÇÃO.
     */
    private fun grade(ratio: Double) = when {
        ratio >= 1.0 -> "BOA"
        ratio >= 0.8 -> "ATENÇÃO"
        else -> "RUIM"
    }

    fun grade(id: String, result: TripResult?, criteria: DriverCriteria): String? {
        if (result == null) return null
        return when (id) {
            "perKm" -> grade(if (criteria.minKm > 0) result.perKm / criteria.minKm else 1.0)
            "perMin", "perHour" -> grade(if (criteria.minHour > 0) result.perHour / criteria.minHour else 1.0)
            "fare" -> {
                // The fare must cover the larger of the distance minimum and the time minimum, so
                // 10 km at 2.0 and 30 min at 30.0 per hour need max(20, 15) = 20. A zero
                // requirement grades as 1.0, which is BOA.
                val required = max(result.totalKm * criteria.minKm, (result.totalMin / 60.0) * criteria.minHour)
                grade(if (required > 0) result.fare / required else 1.0)
            }
            "estimatedBalance" -> {
                if (!result.costConfigured) return null
                if (result.estimatedBalance < 0.0) return "RUIM"
                val required = max(result.totalKm * criteria.minKm, (result.totalMin / 60.0) * criteria.minHour)
                grade(if (required > 0) result.fare / required else 1.0)
            }
            else -> null
        }
    }

    fun color(grade: String?): Int = when (grade) {
        "BOA" -> -13172847
        "RUIM" -> -45207
        "ATENÇÃO" -> -12233
        else -> -1
    }

    fun reducedSize(pixels: Int) = (pixels * 0.97).toInt().coerceAtLeast(1)
}
