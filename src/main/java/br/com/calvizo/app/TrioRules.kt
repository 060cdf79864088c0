/*
 * Pure helpers for the trio display: the fuel needed for a distance, and the grade label in either
 * language.
 */
package br.com.calvizo.app

object TrioRules {
    fun fuelLitres(totalKm: Double?, kmPerLiter: Double?): Double? {
        // A missing, negative or non-finite distance, or a consumption that is not positive, gives
        // null; for example, 120 km at 12 km/l gives 10 litres.
        if (totalKm == null || kmPerLiter == null || !totalKm.isFinite() || totalKm < 0 || !kmPerLiter.isFinite() || kmPerLiter <= 0.0) return null
        val litres = totalKm / kmPerLiter
        return litres.takeIf { it.isFinite() && it >= 0.0 }
    }

    fun evaluation(grade: String?, english: Boolean = false): String =
        when (grade) {
            "BOA" -> if (english) "GOOD" else "BOA"
            "RUIM" -> if (english) "POOR" else "RUIM"
            "ATENÇÃO" -> if (english) "REVIEW" else "ANÁLISE"
            else -> "—"
        }
}
