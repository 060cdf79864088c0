/*
 * Keeps one trip reminder session per owner as JSON in SharedPreferences. accepted creates it from
 * a confirmed offer acceptance with lastSlot -1 and no start time, started stamps the start time
 * once, and consume moves lastSlot forward. clear and cancelled remove the session and record its
 * acceptance time under an ended key, so that acceptance or an older one is never reopened.
 * endedScreen and completed reach removal through clear. Every public mutating method is
 * synchronized on the object, and each change first checks that the owner is unchanged.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object TripReminderStore {
    fun enabledKey(owner: String?) = RefinementSettings.key(owner, "trip_phrases_enabled")
    fun weatherKey(owner: String?) = RefinementSettings.key(owner, "trip_weather_enabled")
    fun cityKey(owner: String?) = RefinementSettings.key(owner, "trip_weather_city")
    fun cacheKey(owner: String?) = RefinementSettings.key(owner, "trip_weather_cache")
    fun techKey(owner: String?) = RefinementSettings.key(owner, "trip_voice_technology")
    private fun sessionKey(owner: String?) = RefinementSettings.key(owner, "trip_reminder_session")
    private fun endedKey(owner: String?) = RefinementSettings.key(owner, "trip_reminder_ended_at")
    fun enabled(p: android.content.SharedPreferences, owner: String?) = p.getBoolean(enabledKey(owner), false)

    /**
     * Returns null when nothing is stored, because the empty object has no "id" and getString
     * throws, or when the JSON is malformed; a missing lastSlot reads as -1.
     */
    fun read(p: android.content.SharedPreferences, owner: String?): TripReminderRules.Session? =
        runCatching {
            val j = JSONObject(p.getString(sessionKey(owner), "{}") ?: "{}")
            TripReminderRules.Session(
                j.getString("id"),
                j.getString("provider"),
                j.getLong("acceptedAt"),
                j.getLong("bootEpoch"),
                j.optInt("lastSlot", -1),
                if (j.isNull("startedAt")) null else j.getLong("startedAt")
            )
        }.getOrNull()

    @Synchronized
    fun accepted(p: android.content.SharedPreferences, owner: String?, row: JSONObject, now: Long, elapsed: Long) {
        // Ignores the row if the owner changed, the feature is off, the choice is not "accepted",
        // or driverConfirmed is already set.
        if (!DriverHistoryStore.ownerUnchanged(owner) || !enabled(p, owner) || row.optString("choice") != "accepted" || row.optBoolean("driverConfirmed")) return
        val explicit = row.optString("evidence") == "explicit_accessibility_click"
        if (!row.optBoolean("platformConfirmed") && !explicit) return
        val provider = row.optString("package")
        val token = row.optLong("offerToken")
        val acceptedAt = row.optLong("decidedAt")
        val id = "$provider:$token"
        // Rejects unknown packages, a non-positive token or time, acceptances in the future or
        // older than 12 hours (43,200,000 ms), and negative elapsed time.
        if (provider !in AutomaticOfferRules.packages || token <= 0 || acceptedAt <= 0 || now < acceptedAt || now - acceptedAt > 43_200_000 || elapsed < 0) return
        // An acceptance at or before the last recorded end is never turned back into a session.
        if (acceptedAt <= p.getLong(endedKey(owner), 0)) return
        val history = runCatching { JSONArray(DriverHistoryStore.read(p, "history", owner)) }.getOrNull() ?: return
        // Stops if history already shows this offer id as completed.
        if ((0 until history.length()).any { val h = history.optJSONObject(it); h != null && h.optString("offerId") == id && h.optLong("completedAt") > 0 }) return
        val existing = read(p, owner)
        // Keep an existing session for the same offer or a newer acceptance.
        if (existing?.id == id || (existing != null && existing.acceptedAt >= acceptedAt)) return
        // bootEpoch estimates the wall-clock boot time: now 1,000,000 and elapsed 400,000 give
        // 600,000.
        val value = JSONObject().put("id", id).put("provider", provider).put("acceptedAt", acceptedAt).put("bootEpoch", now - elapsed).put("lastSlot", -1).put("startedAt", JSONObject.NULL)
        p.edit().putString(sessionKey(owner), value.toString()).commit()
    }

    @Synchronized
    fun started(p: android.content.SharedPreferences, owner: String, id: String, at: Long, allowed: () -> Boolean): Boolean {
        val current = read(p, owner) ?: return false
        if (!startedStillCurrent(owner, allowed, p, current)) return false
        if (current.id != id || at < current.acceptedAt) return false
        // A repeat call with the same time returns true and one with a different time returns
        // false; neither writes.
        if (current.startedAt != null) return current.startedAt == at
        val updated = JSONObject().put("id", current.id).put("provider", current.provider).put("acceptedAt", current.acceptedAt).put("bootEpoch", current.bootEpoch).put("lastSlot", -1).put("startedAt", at)
        // Checks again after building the update, because the owner, the permission or the stored
        // session may have changed since the first check.
        return if (startedStillCurrent(owner, allowed, p, current)) p.edit().putString(sessionKey(owner), updated.toString()).commit() else false
    }

    /**
     * Also false when allowed throws, because runCatching turns that into false.
     */
    private fun startedStillCurrent(owner: String?, allowed: () -> Boolean, p: android.content.SharedPreferences, expected: TripReminderRules.Session) =
        DriverHistoryStore.ownerUnchanged(owner) && runCatching(allowed).getOrDefault(false) && read(p, owner) == expected

    @Synchronized
    fun consume(p: android.content.SharedPreferences, owner: String?, session: TripReminderRules.Session, slot: Int): Boolean {
        // Slots must strictly increase, so each slot is consumed once: with lastSlot 3, slot 3 is
        // refused and slot 4 is stored.
        if (!DriverHistoryStore.ownerUnchanged(owner) || read(p, owner) != session || slot <= session.lastSlot) return false
        val updated = JSONObject().put("id", session.id).put("provider", session.provider).put("acceptedAt", session.acceptedAt).put("bootEpoch", session.bootEpoch).put("lastSlot", slot).put("startedAt", session.startedAt ?: JSONObject.NULL)
        return p.edit().putString(sessionKey(owner), updated.toString()).commit()
    }

    @Synchronized
    fun clear(p: android.content.SharedPreferences, owner: String?) {
        if (!DriverHistoryStore.ownerUnchanged(owner)) return
        val end = read(p, owner)?.acceptedAt ?: return
        // maxOf keeps the ended time from moving backward.
        p.edit().remove(sessionKey(owner)).putLong(endedKey(owner), maxOf(end, p.getLong(endedKey(owner), 0))).commit()
    }

    @Synchronized
    fun endedScreen(p: android.content.SharedPreferences, owner: String?, provider: String, observedAt: Long, now: Long, elapsed: Long) {
        val current = read(p, owner) ?: return
        if (current.provider != provider || !TripReminderRules.valid(current, now, elapsed)) return
        // Only screens observed after the acceptance clear the reminder.
        val acceptedElapsed = elapsed - (now - current.acceptedAt)
        // acceptedAt is moved onto the elapsed clock: with now 10,000, acceptedAt 7,000 and
        // elapsed 50,000 the cut-off is 47,000, so an observedAt of 47,500 clears and one of
        // 46,000 does not.
        if (observedAt >= acceptedElapsed) clear(p, owner)
    }

    @Synchronized
    fun cancelled(p: android.content.SharedPreferences, owner: String?, expectedSession: TripReminderRules.Session?, provider: String, token: Long, observedAt: Long, now: Long, elapsed: Long, allowed: () -> Boolean): Boolean {
        val current = expectedSession ?: return false
        // Recheck owner, permission and the stored session right before removing it.
        if (!cancelledStillCurrent(owner, allowed, p, current) || !TripReminderRules.matchCancelled(current, provider, token, observedAt, now, elapsed)) return false
        // Uses the later of this acceptance and any earlier end, so the end marker never
        // decreases.
        val end = maxOf(current.acceptedAt, p.getLong(endedKey(owner), 0))
        if (!cancelledStillCurrent(owner, allowed, p, current)) return false
        return p.edit().remove(sessionKey(owner)).putLong(endedKey(owner), end).commit()
    }

    private fun cancelledStillCurrent(owner: String?, allowed: () -> Boolean, p: android.content.SharedPreferences, expected: TripReminderRules.Session): Boolean =
        DriverHistoryStore.ownerUnchanged(owner) && runCatching(allowed).getOrDefault(false) && read(p, owner) == expected

    @Synchronized
    fun completed(p: android.content.SharedPreferences, owner: String?, history: String) {
        val current = read(p, owner) ?: return
        // A malformed history string throws here; it is not caught.
        val rows = JSONArray(history)
        if ((0 until rows.length()).any { val row=rows.optJSONObject(it); row != null && row.optString("offerId") == current.id && row.optLong("completedAt") > 0 }) clear(p, owner)
    }
}
