/*
 * Holds the user's zone settings as one immutable value, with lists of hour windows, corrections,
 * feedback, alerts and repositioning records. valid checks sizes, ranges, non-blank ids and
 * per-key uniqueness across the whole record. applyFeedback returns a new copy with the feedback
 * appended and the favourite, blocked and fewer-alerts settings updated. It refuses any result
 * that fails valid.
 */
package br.com.calvizo.app

data class ZonesPreferencesR363(
    val config: ZonesHistoryConfigR363 = ZonesHistoryConfigR363(),
    val areas: List<ZonesAutoScaleR363.Area> = emptyList(),
    val selectedIds: Set<String> = emptySet(),
    val favoriteIds: Set<String> = emptySet(),
    val blockedIds: Set<String> = emptySet(),
    val muted: Boolean = false,
    val fewerAlerts: Boolean = false,
    val notificationsEnabled: Boolean = false,

    // Allowed-hour windows; defaults to a single window.
    val allowedHours: List<ZonesAllowedHoursR363> = listOf(
        ZonesAllowedHoursR363(),
    ),

    // Correction log, unique per target kind and service id.
    val corrections: List<ZonesCorrectionR363> = emptyList(),

    // Zone feedback, idempotent by request id.
    val feedback: List<ZonesFeedbackR363> = emptyList(),

    // Zone alert records, unique by request id.
    val alerts: List<ZonesAlertRecordR363> = emptyList(),

    // Repositioning records, unique per zone pair.
    val reposition: List<ZonesRepositionR363> = emptyList(),
    val internalAlertsEnabled: Boolean = false,
) {
    /**
     * One false check makes the whole record invalid; areas need distinct ids, and the selected,
     * favourite and blocked ids together must be non-blank and at most 300 characters.
     */
    fun valid(): Boolean =
        config.valid() &&
            areas.size <= 1000 &&
            areas.all { it.valid() } &&
            areas.map { it.id }.distinct().size == areas.size &&
            (selectedIds + favoriteIds + blockedIds).all {
                it.isNotBlank() && it.length <= 300
            } &&
            // Allowed-hours structural validation.
            allowedHours.isNotEmpty() &&
            allowedHours.size <= 24 &&
            allowedHours.all {
                // Hour 24 is allowed only as an end at minute 0, so 22:00 to 24:00 passes but an
                // end of 24:30 fails.
                it.fromHour in 0..23 &&
                    it.untilHour in 0..24 &&
                    it.fromMinute in 0..59 &&
                    it.untilMinute in 0..59 &&
                    (it.untilHour != 24 || it.untilMinute == 0) &&
                    it.from < it.until
            } &&
            // Correction log bounds and uniqueness by target.
            corrections.size <= 20_000 &&
            corrections.all {
                // Only the target kinds "service" and "interval" pass, and each kind and service
                // id pair may appear once.
                it.serviceId.isNotBlank() &&
                    it.serviceId.length <= 300 &&
                    it.correctedAt > 0L &&
                    it.targetKind in setOf("service", "interval")
            } &&
            corrections
                .map { it.targetKind to it.serviceId }
                .distinct()
                .size == corrections.size &&
            // Feedback and alert bounds and request-id uniqueness.
            feedback.size <= 10_000 &&
            alerts.size <= 10_000 &&
            feedback.all { it.id.isNotBlank() && it.zoneId.isNotBlank() && it.at > 0L } &&
            feedback.map { it.id }.distinct().size == feedback.size &&
            alerts.all { it.id.isNotBlank() && it.zoneId.isNotBlank() && it.contextKey.isNotBlank() && it.at > 0L } &&
            alerts.map { it.id }.distinct().size == alerts.size &&
            // Repositioning hard bounds.
            reposition.size <= 1_000 &&
            reposition.all {
                // Minutes must be finite and non-negative, so NaN or an infinite travel time
                // fails, and each from and to zone pair may appear once.
                it.fromZoneId.isNotBlank() &&
                    it.toZoneId.isNotBlank() &&
                    it.minutes.isFinite() &&
                    it.minutes >= 0.0 &&
                    it.costCents >= 0L &&
                    it.observedAt > 0L &&
                    it.maximumAgeMillis > 0L
            } &&
            reposition
                .map { it.fromZoneId to it.toZoneId }
                .distinct()
                .size == reposition.size

    // Idempotent feedback application by request id.
    fun applyFeedback(value: ZonesFeedbackR363): ZonesPreferencesR363 {
        // A repeated request id must carry an identical record; any difference throws with the
        // conflict message, and an equal one returns this unchanged, so replays are no-ops.
        val existing = feedback.firstOrNull { it.id == value.id }
        if (existing != null) {
            require(existing == value) {
                "Feedback request conflict"
            }
            return this
        }
        // A new record is appended, and its kind adds or removes the zone in favourites or
        // blocked; other kinds leave both sets as they are.
        val next = copy(
            feedback = feedback + value,
            favoriteIds = when (value.kind) {
                ZonesFeedbackKindR363.FAVORITE -> favoriteIds + value.zoneId
                ZonesFeedbackKindR363.UNFAVORITE -> favoriteIds - value.zoneId
                else -> favoriteIds
            },
            blockedIds = when (value.kind) {
                ZonesFeedbackKindR363.BLOCK -> blockedIds + value.zoneId
                ZonesFeedbackKindR363.UNBLOCK -> blockedIds - value.zoneId
                else -> blockedIds
            },
            fewerAlerts = fewerAlerts || value.kind == ZonesFeedbackKindR363.LESS_ALERTS,
        )
        // The result must still be valid, so a blank zone id or the 10,001st feedback entry throws
        // instead of returning a bad state.
        require(next.valid())
        return next
    }
}
