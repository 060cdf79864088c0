/*
 * Keeps one owner's zone preferences in SharedPreferences as a JSON envelope holding a format
 * number, a revision, the last request id and the encoded data. snapshot reads and checks that
 * envelope and returns it with a SHA-256 fingerprint of the raw text. save takes that snapshot
 * back as its expected state, uses the fingerprint and revision to reject stale writes and the
 * request id to spot retries, then writes revision + 1 and rolls back if the write cannot be
 * confirmed. reserveProactive checks whether an alert may be shown, appends an alert record and
 * passes the result to save. Every public call runs under one lock shared by all instances.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import java.security.MessageDigest
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * current() needs both ownerCheck and allowed to return true, and an exception thrown by either
 * counts as false, so a failing callback blocks reads and writes instead of crashing them.
 */
class ZonesPreferencesStoreR363(
    private val prefs: SharedPreferences,
    private val owner: String,
    private val allowed: () -> Boolean,
    private val ownerCheck: (String) -> Boolean = DriverHistoryStore::ownerUnchanged
) {
    /**
     * Worked out once from owner; the rollback flag lives under this key plus the suffix
     * _uncertain.
     */
    private val storageKey = key(owner)

    /**
     * When nothing is stored, snapshot returns code ready, an empty ZonesPreferencesR363, revision
     * 0 and the hash of the empty string, so a first save needs a snapshot taken while the key was
     * absent.
     */
    data class Snapshot(
        val code: String,
        val data: ZonesPreferencesR363? = null,
        val revision: Long = 0L,
        val fingerprint: String = ""
    ) {
        val ok: Boolean get() = code == "ready"
    }

    data class Result(val code: String) {
        /**
         * Any other code, such as stale, invalid, request_conflict, capacity, persist_failed,
         * unavailable or owner_changed, counts as a failure.
         */
        val ok: Boolean get() = code in setOf("saved", "already_saved", "unchanged")
    }

    private fun current(): Boolean =
        owner.isNotBlank() && runCatching { ownerCheck(owner) && allowed() }.getOrDefault(false)

    /**
     * The owner is checked before and again after the read, so an owner switch during the read
     * gives owner_changed rather than data. Any exception raised while reading, parsing or
     * decoding gives unavailable.
     */
    fun snapshot(): Snapshot = synchronized(monitor) {
        if (!current()) return Snapshot("owner_changed")
        runCatching {
            // save sets this flag only when a rollback cannot be confirmed. While it is set, every
            // snapshot is unavailable, so save and reserveProactive stop early too.
            if (prefs.getBoolean("${storageKey}_uncertain", false)) error("Check failed.")
            val raw = prefs.getString(storageKey, null)
            val loaded = if (raw == null) {
                Snapshot(
                    "ready",
                    data = ZonesPreferencesR363(),
                    fingerprint = hash("")
                )
            } else {
                // The same 4,000,000-character limit that save enforces before writing.
                require(raw.length <= 4_000_000)
                val root = JSONObject(raw)
                require(root.zoneIntR363("v") == 1)
                val revision = root.zoneWholeR363("revision")
                require(revision > 0L)
                // The fingerprint covers the whole raw envelope, including the request id and
                // revision, so two saves of equal data still produce different fingerprints.
                Snapshot("ready", decode(root.getJSONObject("data")), revision, hash(raw))
            }
            if (current()) loaded else Snapshot("owner_changed")
        }.getOrElse { Snapshot("unavailable") }
    }

    /**
     * The lock is reentrant, so calling snapshot inside it and being called from reserveProactive
     * does not deadlock.
     */
    fun save(expected: Snapshot, data: ZonesPreferencesR363, requestId: String): Result =
        synchronized(monitor) {
            if (!current()) return Result("owner_changed")
            if (!expected.ok || !data.valid()) return Result("invalid")
            // Only the canonical lowercase form passes: UUID.fromString accepts an uppercase id,
            // but toString gives it back in lowercase, so the comparison fails and the result is
            // invalid.
            if (runCatching { UUID.fromString(requestId).toString() == requestId }.getOrDefault(false).not()) {
                return Result("invalid")
            }
            val before = snapshot()
            if (!before.ok) return Result(before.code)
            // The raw text is kept so a failed write can be undone to exactly this value, or
            // removed if it was absent.
            val currentRaw = prefs.getString(storageKey, null)
            val currentRoot = currentRaw?.let(::JSONObject)
            // This check runs before the staleness check, so a retry of a request that already
            // committed gets already_saved even though the caller's fingerprint is now old. Only
            // the latest request id is stored, so once another save lands, a retry falls through
            // to stale.
            if (currentRoot?.optString("request") == requestId) {
                return Result(if (before.data == data) "already_saved" else "request_conflict")
            }
            // Optimistic concurrency: any write since the caller's snapshot changes the
            // fingerprint, so the caller must take a new snapshot and try again.
            if (before.fingerprint != expected.fingerprint || before.revision != expected.revision) {
                return Result("stale")
            }
            if (before.data == data) return Result("unchanged")
            // Stops revision + 1 from overflowing past Long.MAX_VALUE.
            if (before.revision == Long.MAX_VALUE) return Result("capacity")
            val next = JSONObject()
                .put("v", 1)
                .put("revision", before.revision + 1L)
                .put("request", requestId)
                .put("data", encode(data))
                .toString()
            if (next.length > 4_000_000) return Result("capacity")
            // The owner is checked again just before writing, because encoding may have taken time
            // after the last check.
            if (!current()) return Result("owner_changed")
            val wroteWhileOwnerAllowed = runCatching { prefs.edit().putString(storageKey, next).commit() }
                .getOrDefault(false)
            // Success needs three things: commit returned true, the owner is still current, and
            // reading the key back gives exactly the text just written.
            if (wroteWhileOwnerAllowed && current() && prefs.getString(storageKey, null) == next) {
                return Result("saved")
            }
            // The rollback runs only if this call's text is what is stored now; otherwise the
            // previous value is left alone.
            if (prefs.getString(storageKey, null) == next) {
                val restoredCommit = runCatching {
                    prefs.edit().also { editor ->
                        if (currentRaw == null) editor.remove(storageKey)
                        else editor.putString(storageKey, currentRaw)
                    }.commit()
                }.getOrDefault(false)
                if (!restoredCommit || prefs.getString(storageKey, null) != currentRaw) {
                    // Rollback not confirmed: mark the stored value so later reads fail.
                    runCatching {
                        prefs.edit().putBoolean("${storageKey}_uncertain", true).commit()
                    }
                }
            }
            // Whether or not the rollback worked, the caller gets a failure, and the code depends
            // only on whether the owner is still current.
            return Result(if (current()) "persist_failed" else "owner_changed")
        }

    /**
     * The request id is also used as the alert id, so a retry with the same id is spotted from the
     * stored alerts before any eligibility is checked again.
     */
    fun reserveProactive(
        expected: Snapshot,
        comparison: ZonesComparisonR363,
        now: Long,
        zone: ZoneId,
        stopped: Boolean?,
        notificationPermission: Boolean,
        demonstration: Boolean,
        requestId: String,
        notificationDelivery: Boolean = true
    ): Result = synchronized(monitor) {
        val snapshot = snapshot()
        val data = snapshot.data
        if (!snapshot.ok || data == null) return Result(snapshot.code)
        // An earlier alert with this id counts as the same request only if both its zone id and
        // its context key match the destination; any difference gives request_conflict.
        data.alerts.firstOrNull { it.id == requestId }?.let { prior ->
            return Result(
                if (prior.zoneId == comparison.destination.zoneId &&
                    prior.contextKey == comparison.destination.context.key
                ) {
                    "already_saved"
                } else {
                    "request_conflict"
                }
            )
        }
        // Only the fingerprint is compared here; save compares it again together with the
        // revision.
        if (snapshot.fingerprint != expected.fingerprint) return Result("stale")
        val allowedDisplay = ZonesSuggestionsR363.canProactivelyDisplay(
            comparison, data, now, zone, stopped, notificationPermission, demonstration, notificationDelivery
        )
        // The first reason code is reported, or blocked when the result gives no reason.
        if (!allowedDisplay.allowed) return Result(allowedDisplay.reasonCodes.firstOrNull() ?: "blocked")
        val destinationId = comparison.destination.zoneId ?: return Result("location_missing")
        val record = ZonesAlertRecordR363(
            requestId,
            destinationId,
            comparison.destination.context.key,
            now
        )
        val updated = data.copy(alerts = data.alerts + record)
        // save gets the same expected snapshot and request id, so a write made in between is still
        // caught as stale.
        return save(expected, updated, requestId)
    }

    companion object {
        /**
         * Kept in the companion object, so one lock serialises every store instance in the
         * process, whatever its owner.
         */
        private val monitor = Any()
        fun key(owner: String) = RefinementSettings.key(owner, "zones_learning_preferences_r363")

        /**
         * Returns lowercase hex, two characters per byte, 64 characters for a SHA-256 digest.
         */
        private fun hash(raw: String) = MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

        /**
         * The id sets are sorted before being written, so equal data always gives the same JSON
         * text. Invalid data is refused with an exception before anything is built.
         */
        internal fun encode(value: ZonesPreferencesR363): JSONObject {
            require(value.valid())
            return JSONObject()
                .put("config", JSONObject()
                    .put("days", value.config.historyDays)
                    .put("rides", value.config.minimumRides)
                    .put("observedDays", value.config.minimumDays)
                    .put("hours", value.config.minimumHours)
                    .put("band", value.config.bandHours)
                    .put("gain", value.config.minimumGainCentsPerHour)
                    .put("relative", value.config.minimumRelativeGain)
                    .put("perKm", value.config.minimumProfitCentsPerKm)
                    .put("cooldown", value.config.cooldownMinutes)
                    .put("daily", value.config.maximumPerDay)
                    .put("comparison", value.config.comparisonMinutes))
                .put("areas", JSONArray(value.areas.map { area -> JSONObject()
                    .put("id", area.id)
                    .put("label", area.label)
                    .put("s", area.south)
                    .put("w", area.west)
                    .put("n", area.north)
                    .put("e", area.east)
                }))
                .put("selected", JSONArray(value.selectedIds.sorted()))
                .put("favorite", JSONArray(value.favoriteIds.sorted()))
                .put("blocked", JSONArray(value.blockedIds.sorted()))
                .put("muted", value.muted)
                .put("fewer", value.fewerAlerts)
                .put("notifications", value.notificationsEnabled)
                .put("allowed", JSONArray(value.allowedHours.map { range -> JSONObject()
                    .put("from", range.fromHour)
                    .put("until", range.untilHour)
                    .put("fromMinute", range.fromMinute)
                    .put("untilMinute", range.untilMinute)
                }))
                .put("corrections", JSONArray(value.corrections.map { item -> JSONObject()
                    .put("service", item.serviceId)
                    .put("zone", item.zoneId ?: JSONObject.NULL)
                    .put("at", item.correctedAt)
                    .put("scope", item.targetKind)
                }))
                .put("feedback", JSONArray(value.feedback.map { item -> JSONObject()
                    .put("id", item.id)
                    .put("zone", item.zoneId)
                    .put("kind", item.kind.name)
                    .put("at", item.at)
                    .put("context", item.contextKey ?: JSONObject.NULL)
                }))
                .put("alerts", JSONArray(value.alerts.map { item -> JSONObject()
                    .put("id", item.id)
                    .put("zone", item.zoneId)
                    .put("context", item.contextKey)
                    .put("at", item.at)
                }))
                .put("reposition", JSONArray(value.reposition.map { item -> JSONObject()
                    .put("from", item.fromZoneId)
                    .put("to", item.toZoneId)
                    .put("minutes", item.minutes)
                    .put("cost", item.costCents)
                    .put("at", item.observedAt)
                    .put("maxAge", item.maximumAgeMillis)
                }))
                .put("internalAlerts", value.internalAlertsEnabled)
        }

        private fun JSONObject.items(name: String) = getJSONArray(name).let { array ->
            (0 until array.length()).map(array::getJSONObject)
        }

        /**
         * Duplicate strings in the array merge into one when they become a set.
         */
        private fun JSONObject.ids(name: String) = getJSONArray(name).let { array ->
            (0 until array.length()).map(array::getString).toSet()
        }

        /**
         * Missing required keys make the JSON getters throw, and an unknown feedback kind makes
         * valueOf throw; snapshot turns either into unavailable. Keys that may be absent get
         * defaults: minutes 0, scope service, an empty reposition list and internal alerts off.
         * The decoded value must pass valid() before it is returned.
         */
        internal fun decode(value: JSONObject): ZonesPreferencesR363 {
            val config = value.getJSONObject("config").let { root ->
                ZonesHistoryConfigR363(
                    root.zoneIntR363("days"),
                    root.zoneIntR363("rides"),
                    root.zoneIntR363("observedDays"),
                    root.zoneNumberR363("hours"),
                    root.zoneIntR363("band"),
                    root.zoneWholeR363("gain"),
                    root.zoneNumberR363("relative"),
                    root.zoneNumberR363("perKm"),
                    root.zoneIntR363("cooldown"),
                    root.zoneIntR363("daily"),
                    root.zoneIntR363("comparison")
                )
            }
            return ZonesPreferencesR363(
                config,
                value.items("areas").map { root ->
                    ZonesAutoScaleR363.Area(
                        root.getString("id"),
                        root.getString("label"),
                        root.zoneNumberR363("s"),
                        root.zoneNumberR363("w"),
                        root.zoneNumberR363("n"),
                        root.zoneNumberR363("e")
                    )
                },
                value.ids("selected"),
                value.ids("favorite"),
                value.ids("blocked"),
                value.getBoolean("muted"),
                value.getBoolean("fewer"),
                value.getBoolean("notifications"),
                value.items("allowed").map { root ->
                    ZonesAllowedHoursR363(
                        root.zoneIntR363("from"),
                        root.zoneIntR363("until"),
                        root.zoneOptionalIntR363("fromMinute", 0),
                        root.zoneOptionalIntR363("untilMinute", 0)
                    )
                },
                value.items("corrections").map { root ->
                    ZonesCorrectionR363(
                        root.getString("service"),
                        if (root.isNull("zone")) null else root.getString("zone"),
                        root.zoneWholeR363("at"),
                        root.optString("scope", "service")
                    )
                },
                value.items("feedback").map { root ->
                    ZonesFeedbackR363(
                        root.getString("id"),
                        root.getString("zone"),
                        ZonesFeedbackKindR363.valueOf(root.getString("kind")),
                        root.zoneWholeR363("at"),
                        if (root.isNull("context")) null else root.getString("context")
                    )
                },
                value.items("alerts").map { root ->
                    ZonesAlertRecordR363(
                        root.getString("id"),
                        root.getString("zone"),
                        root.getString("context"),
                        root.zoneWholeR363("at")
                    )
                },
                value.optJSONArray("reposition")?.let { array ->
                    (0 until array.length()).map(array::getJSONObject).map { root ->
                        ZonesRepositionR363(
                            root.getString("from"),
                            root.getString("to"),
                            root.zoneNumberR363("minutes"),
                            root.zoneWholeR363("cost"),
                            root.zoneWholeR363("at"),
                            root.zoneWholeR363("maxAge")
                        )
                    }
                }.orEmpty(),
                value.optBoolean("internalAlerts", false)
            ).also { require(it.valid()) }
        }
    }
}
