/*
 * Compares the `TripResult` rates with the `DriverCriteria` floors and returns a short reason
 * string.
 */
package br.com.calvizo.app

/**
 * States which of the driver's per-km and per-hour floors an offer misses, in the
 * overlay's language.
 */
object OfferEvaluationReason {
    fun text(result: TripResult, criteria: DriverCriteria, language: String = "pt"): String {
        // A floor of zero or less is turned off, so it can never count as missed.
        val perKm = criteria.minKm > 0 && result.perKm < criteria.minKm
        val perHour = criteria.minHour > 0 && result.perHour < criteria.minHour
        if (!perKm && !perHour) return if (language == "en") "Meets your rate thresholds" else "Atende aos seus pisos"
        val metric = when {
            perKm && perHour -> "R$/km e R$/hora"
            perKm -> "R$/km"
            else -> "R$/hora"
        }
        return if (language == "en") {
            (if (perKm && perHour) "Per km and hour" else if (perKm) "Per km" else "Per hour") +
                if (result.grade == "ATENÇÃO") " close to your minimum" else " below your minimum"
        } else {
            metric + if (result.grade == "ATENÇÃO") " próximo do piso" else " abaixo do piso"
        }
    }
}
