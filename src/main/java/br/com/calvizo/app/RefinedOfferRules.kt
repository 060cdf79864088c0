/*
 * Grades a ride offer against the driver's refined criteria and separately collects trip alerts.
 * evaluate keeps one severity level of 0, 1 or 2. Each enabled check can only raise it, and the
 * final level indexes the grade labels BOA, ATENÇÃO and RUIM. Reasons explain the grade and are
 * filled only when refined criteria are enabled with valid thresholds; otherwise the grade falls
 * back to the one already on the trip result. Warnings depend only on the alert settings and are
 * built even when grading is off.
 */
package br.com.calvizo.app

import java.text.Normalizer

internal object RefinedOfferRules {
    /**
     * Tolerance for every threshold comparison, so a value equal to a limit up to floating-point
     * error counts as meeting it.
     */
    private const val EPS = 0.00001

    private fun Double.isValidAmount(): Boolean = isFinite() && this >= 0.0

    /**
     * NaN, infinities and negatives all become null, which bound reports as unavailable rather
     * than below minimum.
     */
    private fun Double?.validOrNull(): Double? = this?.takeIf { it.isValidAmount() }

    /**
     * Decomposes to NFD, strips combining marks and lowercases, so São Paulo becomes sao paulo and
     * matches a place saved without accents.
     */
    private fun normalized(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "").lowercase()

    /**
     * Returns the saved places whose normalized text occurs anywhere in the normalized address. A
     * null or blank address matches nothing, and blank places are skipped so they cannot match
     * every address.
     */
    fun matches(address: String?, places: List<String>): List<String> =
        if (address.isNullOrBlank()) emptyList() else
            places.filter { it.isNotBlank() && normalized(address).contains(normalized(it)) }

    fun evaluate(
        result: TripResult,
        input: TripInput,
        settings: RefinedCriteria,
        alerts: RefinedAlerts,
        rating: Double?,
        trips: Int?,
        locations: OfferLocations,
        desired: List<String> = emptyList(),
        avoidedPickup: List<String> = emptyList(),
        avoidedDestination: List<String> = emptyList(),
        english: Boolean = false
    ): RefinedAssessment {
        val reasons = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        // Severity: 0 good, 1 attention, 2 bad. Checks raise it with maxOf or set 2 directly, so
        // once raised it never drops.
        var level = 0
        // Keyed by limit id so each enabled limit finds its offer value; an id absent from this
        // map yields null and counts as undefined.
        val offerDistances = mapOf(
            "pickupKm" to input.pickupKm,
            "rideKm" to input.rideKm,
            "totalKm" to result.totalKm,
            "pickupMinutes" to input.pickupMin,
            "rideMinutes" to input.rideMin,
            "totalMinutes" to result.totalMin
        )
        fun s(pt: String, en: String) = if (english) en else pt
        // Grades one rate against its floor and its good target. Example: with low 1.5 and good
        // 2.0, a value of 1.8 is not below 1.5 but is below 2.0, so it gets attention (1).
        fun bound(name: String, value: Double?, low: Double, good: Double) {
            if (value == null) {
                reasons += "$name ${s("não informado","unavailable")}"
                level = maxOf(level, 1)
                return
            }
            val ruleLevel = when {
                value < low - EPS -> 2
                value < good - EPS -> 1
                else -> 0
            }
            level = maxOf(level, ruleLevel)
            val status = when (ruleLevel) {
                2 -> s("abaixo do piso","below minimum")
                1 -> s("atenção","attention")
                else -> s("faixa ideal","ideal range")
            }
            reasons += "$name: $status"
        }
        // Only limits whose criterion is enabled are checked. A missing limit or an
        // invalid value raises the grade to attention.
        val limitIds = RefinedCriteria.limitIds.filter(settings::criterionEnabled)
        // True when any enabled limit has a valid offer value above it by more than EPS, such as
        // 12.1 km against 12. It is computed outside the enabled check because the limit warning
        // reuses it.
        val limitExceeded = limitIds.any { id ->
            val limit = settings.limits[id]; val value = offerDistances[id]
            limit != null && value != null && value.isFinite() && value >= 0.0 && value > limit + EPS
        }
        // True when any enabled limit lacks its configured limit, or its offer value is missing,
        // non-finite or negative.
        val limitUndefined = limitIds.any { id -> !(settings.limits[id] != null && offerDistances[id].validOrNull() != null) }
        val undesiredDestination = DestinationAlertRules.assess(locations.destination, desired, avoidedDestination)
        // Pickup matches keep their saved text; an undesired destination adds the marker
        // destination so it counts toward the caution check.
        val avoidedLocations = matches(locations.pickup, avoidedPickup) + if (undesiredDestination ==
            DestinationAlertRules.Kind.UNDESIRED
        ) listOf("destination") else emptyList()
        // When this fails, no reason is added and the grade comes from result.grade.
        if (settings.enabled && settings.thresholdsValid()) {
            bound(s("Valor por km", "Rate per km"), result.perKm.validOrNull(), settings.kmLow, settings.kmGood)
            bound(s("Valor por hora", "Rate per hour"), result.perHour.validOrNull(), settings.hourLow, settings.hourGood)
            // A non-finite rating or one outside 0 to 5 is passed as null, so it grades as
            // unavailable.
            if (settings.criterionEnabled("rating")) {
                bound(
                    s("Nota", "Rating"),
                    rating?.takeIf { it.isFinite() && it in 0.0..5.0 },
                    settings.ratingLow,
                    settings.ratingGood
                )
            }
            if (settings.criterionEnabled("minFare")) {
                // A zero, negative or non-finite fare means no usable offer value, which is
                // attention rather than below minimum.
                if (!result.fare.isFinite() || result.fare <= 0.0) {
                    level = maxOf(level, 1)
                    reasons += s("Valor da oferta não informado", "Fare unavailable")
                } else if (result.fare < settings.minFare - EPS) {
                    level = 2
                    reasons += s("Oferta abaixo do mínimo", "Fare below minimum")
                }
            }

            val checkNet = settings.criterionEnabled("minNet")
            val checkMargin = settings.criterionEnabled("minMargin")
            if (checkNet || checkMargin) {
                // Without a configured cost, net and margin are deferred to attention. Margin is
                // the balance as a percent of the fare: a balance of 12 on a fare of 30 gives 40,
                // which fails a minimum of 45.
                if (!result.costConfigured || !result.estimatedBalance.isFinite()) {
                    level = maxOf(level, 1)
                    reasons += s("Informe o custo para avaliar o líquido", "Enter cost to assess net earnings")
                } else if ((checkNet && result.estimatedBalance < settings.minNet - EPS) ||
                    (checkMargin && result.fare.isFinite() && result.fare > 0.0 &&
                        result.estimatedBalance / result.fare * 100 < settings.minMargin - EPS)) {
                    level = 2
                    reasons += s("Líquido ou margem abaixo do mínimo", "Net earnings or margin below minimum")
                } else if (checkMargin && (!result.fare.isFinite() || result.fare <= 0.0)) {
                    level = maxOf(level, 1)
                    reasons += s("Informe o custo para avaliar o líquido", "Enter cost to assess net earnings")
                }
            }

            // An exceeded limit forces bad even when every rate is ideal; a missing limit or value
            // only raises to attention.
            if (limitExceeded) {
                level = 2
                reasons += s("Limite de tempo ou distância excedido", "Time or distance limit exceeded")
            }
            if (limitUndefined) {
                level = maxOf(level, 1)
                reasons += s("Tempo, distância ou limite não informado", "Time, distance or limit unavailable")
            }
            // Place lists affect the grade only with avoidGrade on. A missing address is attention
            // because it cannot be checked.
            if (settings.avoidGrade) {
                if (locations.pickup == null || locations.destination == null) {
                    level = maxOf(level, 1); reasons += s("Endereço não informado para conferir locais", "Address unavailable for place assessment")
                }
                if (avoidedLocations.isNotEmpty()) {
                    level = maxOf(level, 1); reasons += s("Local na lista de atenção", "Place on your caution list")
                }
            }
        }
        // Warnings never change level, so an offer graded good can still carry warnings.
        if (alerts.enabled) {
            // A null trip count never warns, since missing data is not zero. Both zero and
            // maximumTrips are inside the range.
            if (alerts.beginner && trips != null && trips in 0..alerts.maximumTrips) {
                warnings += s(
                    "Passageiro com poucas corridas. $trips corridas informadas. Pode ser iniciante.",
                    "Passenger with few trips. $trips reported trips. May be a new passenger."
                )
            }
            if (alerts.stops && (locations.stops ?: 0) > 0) {
                warnings += s("Viagem com ${locations.stops} paradas.", "Ride with ${locations.stops} stops.")
            }
            // Needs the pickupKm criterion and its limit; the pickup must exceed the limit by more
            // than EPS.
            if (alerts.pickup && settings.criterionEnabled("pickupKm") && input.pickupKm.isFinite() &&
                settings.limits["pickupKm"]?.let { input.pickupKm > it + EPS } == true) {
                warnings += s("Embarque distante.", "Distant pickup.")
            }
            if (alerts.limits && limitExceeded) {
                warnings += s("Limite de tempo ou distância excedido.", "Time or distance limit exceeded.")
            }
            if (alerts.places && matches(locations.pickup,avoidedPickup).isNotEmpty()) {
                warnings += s("Local da sua lista de atenção.", "Place on your caution list.")
            }
            // Any kind that DestinationAlertRules returns warns here, not only UNDESIRED.
            if (alerts.places && undesiredDestination != null) {
                warnings += DestinationAlertRules.message(undesiredDestination, english)
            }
        }
        val grade = if (settings.enabled && settings.thresholdsValid()) {
            listOf("BOA", "ATENÇÃO", "RUIM")[level]
        } else result.grade
        return RefinedAssessment(grade, reasons, warnings)
    }
}
