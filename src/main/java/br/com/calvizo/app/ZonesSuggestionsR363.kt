/*
 * Compares a destination zone's hourly profit history with a reference zone and decides whether a
 * proactive alert may be shown. compare collects string reasons that block an opportunity and
 * projects the result over a fixed horizon after paying for the reposition. canProactivelyDisplay
 * reruns compare at the current time, then adds rules on preferences, the clock, daily limits,
 * cooldown and earlier feedback. explanation turns a comparison into Portuguese or English text.
 */
package br.com.calvizo.app

import java.time.Instant
import java.time.ZoneId

object ZonesSuggestionsR363 {
    fun compare(
        destination: ZonesContextSummaryR363, reference: ZonesContextSummaryR363?,
        travel: ZonesRepositionR363?, config: ZonesHistoryConfigR363, now: Long
    ): ZonesComparisonR363 {
        // The config must be valid, or require throws IllegalArgumentException before any reason
        // is collected.
        require(config.valid())
        val reasons = mutableListOf<String>()
        val t = destination.profitCentsPerHour
        val r = reference?.profitCentsPerHour
        // This gross difference is returned even when a side is not finite. Those cases are only
        // flagged below.
        val gross = if (t != null && r != null) t - r else null
        if (!sufficient(config, destination)) reasons += "destination_under_observation"
        if (destination.blocked) reasons += "zone_blocked"
        if (reference == null || !sufficient(config, reference)) reasons += "reference_insufficient"
        if (t == null || r == null) reasons += "hourly_result_unknown"
        else if (!t.isFinite()) reasons += "hourly_result_unknown"
        else if (!r.isFinite()) reasons += "hourly_result_unknown"
        if (reference != null && reference.context != destination.context) reasons += "context_mismatch"
        if (reference?.zoneId == destination.zoneId) reasons += "same_zone"
        // A null profit per km counts as below the limit.
        if (destination.profitCentsPerKm?.let { it >= config.minimumProfitCentsPerKm } != true)
            reasons += "profit_per_km_below_limit"
        // Travel counts only if it is valid at now and runs from the reference zone to the
        // destination. With no reference, only travel whose fromZoneId is null passes.
        val validTravel = travel?.takeIf { it.valid(now) && it.fromZoneId == reference?.zoneId && it.toZoneId == destination.zoneId }
        if (validTravel == null) reasons += "reposition_unknown"
        var arrival: Double? = null
        var reference10: Double? = null
        var improvement: Double? = null
        var relative: Double? = null
        if (validTravel != null && t != null && r != null) {
            // A reposition that uses the whole horizon leaves every projection null.
            if (validTravel.minutes >= config.comparisonMinutes) reasons += "reposition_consumes_horizon"
            else {
                // Worked example: horizon 60, travel 15 min, cost 500, t = 6000 gives arrival
                // 6000*45/60 - 500 = 4000. With r = 3000, reference10 = 3000, so improvement =
                // 1000 per hour.
                arrival = t * (config.comparisonMinutes - validTravel.minutes) / 60.0 - validTravel.costCents
                reference10 = r * config.comparisonMinutes / 60.0
                improvement = (arrival - reference10) * 60.0 / config.comparisonMinutes
                if (!arrival.isFinite() || !reference10.isFinite() || !improvement.isFinite()) reasons += "invalid_projection"
                else {
                    if (improvement < config.minimumGainCentsPerHour) reasons += "absolute_gain_below_limit"
                    // A relative gain is defined only against a positive reference. Otherwise the
                    // destination must still end positive after the trip.
                    if (r > 0.0) {
                        relative = improvement / r
                        if (relative!! < config.minimumRelativeGain) reasons += "relative_gain_below_limit"
                    } else if (arrival!! <= 0.0) reasons += "destination_not_positive_after_reposition"
                }
            }
        }
        // The result is an opportunity only when no reason was added. The reasons are then
        // deduplicated in first-seen order.
        return ZonesComparisonR363(destination, reference, gross, arrival, reference10, improvement, relative, validTravel, reasons.isEmpty(), reasons.distinct())
    }

    /**
     * The observed time is compared in milliseconds. For example, minimumHours 10 needs at least
     * 36,000,000. A null value fails.
     */
    private fun sufficient(config: ZonesHistoryConfigR363, summary: ZonesContextSummaryR363): Boolean =
        summary.qualified && summary.rides >= config.minimumRides &&
            summary.days >= config.minimumDays &&
            summary.observedMillis.let { it != null && it >= config.minimumHours * 3_600_000L } &&
            summary.missingCosts == 0 && summary.missingRevenue == 0 &&
            summary.missingKm == 0 && summary.unknownRideCounts == 0

    fun canProactivelyDisplay(
        comparison: ZonesComparisonR363, prefs: ZonesPreferencesR363, now: Long,
        zone: ZoneId, stopped: Boolean?, notificationPermission: Boolean,
        demonstration: Boolean = false, notificationDelivery: Boolean = true
    ): ZonesAlertDecisionR363 {
        val reasons = mutableListOf<String>()
        val config = prefs.config
        // Invalid preferences return at once with a single reason, before compare or any other
        // check runs.
        if (!prefs.valid()) return ZonesAlertDecisionR363(false, listOf("invalid_preferences"))
        // The comparison is recomputed at now rather than trusting the stored opportunity flag, so
        // expired travel is caught again.
        val c = compare(comparison.destination, comparison.reference, comparison.reposition, config, now)
        if (!c.opportunity) reasons += "no_qualified_opportunity"
        if (comparison.destination.context != ZonesHistoryR363.context(now, zone, config.bandHours)) reasons += "current_context_mismatch"
        if (demonstration) reasons += "demonstration_never_notifies"
        if (prefs.muted) reasons += "muted"
        if (notificationDelivery) {
            if (!prefs.notificationsEnabled) reasons += "notifications_disabled"
            if (!notificationPermission) reasons += "notification_permission_missing"
        } else if (!prefs.internalAlertsEnabled) reasons += "internal_alerts_disabled"
        if (stopped != true) reasons += "passive_until_known_stopped"
        val zonedTime = Instant.ofEpochMilli(now).atZone(zone)
        val today = zonedTime.toLocalDate()
        val minutes = zonedTime.hour * 60 + zonedTime.minute
        // Windows are half-open in minutes of the day. A window whose from is not below until
        // never matches.
        if (prefs.allowedHours.none { minutes in it.from until it.until }) reasons += "outside_allowed_hours"
        if (comparison.destination.zoneId == null) reasons += "location_missing"
        if (comparison.destination.zoneId in prefs.blockedIds) reasons += "zone_blocked"
        // Any alert stamped after now means the clock moved back.
        if (prefs.alerts.any { it.at > now }) reasons += "clock_changed"
        // Today is the local date in the given zone, so the daily count follows that zone's
        // midnight.
        val sentToday = prefs.alerts.filter { Instant.ofEpochMilli(it.at).atZone(zone).toLocalDate() == today }
        val daily = if (prefs.fewerAlerts) minOf(config.maximumPerDay, 1) else config.maximumPerDay
        if (sentToday.size >= daily) reasons += "daily_limit"
        // Example: cooldownMinutes 30 gives 1,800,000 ms, or 3,600,000 when fewerAlerts is set.
        val cooldown = config.cooldownMinutes * 60_000L * if (prefs.fewerAlerts) 2 else 1
        // Only the latest alert on any day is checked. A future-stamped alert also falls inside
        // the cooldown.
        if (prefs.alerts.maxOfOrNull { it.at }?.let { now - it < cooldown } == true) reasons += "cooldown"
        val destination = comparison.destination
        // One alert per zone and context key per day.
        if (sentToday.any { it.zoneId == destination.zoneId && it.contextKey == destination.context.key })
            reasons += "grouped_repeat"
        if (prefs.feedback.any {
                it.zoneId == destination.zoneId && it.contextKey == destination.context.key &&
                    it.kind in setOf(ZonesFeedbackKindR363.IGNORE, ZonesFeedbackKindR363.CONSIDER) &&
                    Instant.ofEpochMilli(it.at).atZone(zone).toLocalDate() == today
            }) reasons += "already_considered_or_ignored"
        return ZonesAlertDecisionR363(reasons.isEmpty(), reasons.distinct())
    }

    /**
     * The branch order matters. An unqualified destination wins first, then a missing reposition,
     * and only then the opportunity flag.
     */
    fun explanation(comparison: ZonesComparisonR363, en: Boolean = false): String {
        val basis = if (en) "${comparison.destination.rides} rides on ${comparison.destination.days} days" else comparison.destination.basis
        return when {
            !comparison.destination.qualified -> if (en) "Under observation. Basis: $basis; more comparable work hours and records are required." else "Em observação. Base: $basis; faltam horas de trabalho e registros comparáveis."
            comparison.reposition == null -> if (en) "Historical comparison only. Basis: $basis. Travel time/cost are not known; no future gain was calculated." else "Comparação histórica. Base: $basis. Tempo/custo para chegar não informados; nenhum ganho futuro foi calculado."
            comparison.opportunity -> if (en) "Your history in comparable hours indicates an estimated improvement after repositioning. Basis: $basis. No earnings guarantee." else "Seu histórico em horários semelhantes indica melhora estimada após o deslocamento. Base: $basis. Não há garantia de ganho."
            en -> "Basis: $basis. The comparison does not meet the configured time, cost and improvement limits."
            else -> "Base: $basis. A comparação não atende aos limites de tempo, custo e melhora configurados."
        }
    }
}
