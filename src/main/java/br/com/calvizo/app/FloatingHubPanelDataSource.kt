/*
 * Builds the floating hub's workday state and daily panel summary from private preferences for the
 * current user, only while hub mode is NORMAL. Each result is cached per owner, revision and local
 * day, together with the session guard it was built under, and a hit is reused only while that
 * owner still applies and the guard still passes. Store reads sit between two guard checks, so a
 * session change mid-read discards the result. observe bumps the revision and clears both caches
 * when a relevant key changes, then notifies its caller.
 */
package br.com.calvizo.app

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray

internal class FloatingHubPanelDataSource(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("drivemax", Context.MODE_PRIVATE)
    /**
     * Raised only by observe's listener; a cache entry built under an older revision never counts
     * as a hit.
     */
    private var revision = 0L

    /**
     * readable false means the store read threw; record null with readable true means no
     * unfinished workday.
     */
    private data class RecordCache(
        val owner: String,
        val revision: Long,
        val day: LocalDate,
        val guard: () -> Boolean,
        val record: WorkdayRecord?,
        val readable: Boolean
    )

    private data class PanelCache(
        val owner: String,
        val revision: Long,
        val day: LocalDate,
        val guard: () -> Boolean,
        val data: FloatingHubSummaryRules.PanelData
    )

    private var recordCache: RecordCache? = null
    private var panelCache: PanelCache? = null

    enum class WorkdayState { NONE, ACTIVE, PAUSED, UNKNOWN }

    /**
     * Null unless mode is NORMAL, which makes record return null and panelData return null.
     */
    private fun normalOwner(): String? {
        if (DriveMaxFloatingHubSettings.mode() != FloatingHubAccessPolicy.Mode.NORMAL) return null
        return EffectiveAccessRuntime.current().userId
    }

    /**
     * Bound to the user id at creation and also fails once mode is HIDDEN; valid adds the stricter
     * NORMAL check.
     */
    fun newMenuGuard(): () -> Boolean {
        val owner = EffectiveAccessRuntime.current().userId
        return EffectiveAccessRuntime.currentSessionOwnerGuard(owner) {
            DriveMaxFloatingHubSettings.mode() != FloatingHubAccessPolicy.Mode.HIDDEN
        }
    }

    private fun valid(owner: String, guard: () -> Boolean): Boolean =
        normalOwner() == owner && guard()

    /**
     * Uses the device's default zone, so caches expire at local midnight.
     */
    private fun day(now: Long): LocalDate =
        Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate()

    private fun record(): RecordCache? {
        val owner = normalOwner() ?: return null
        val now = System.currentTimeMillis()
        val d = day(now)
        val cached = recordCache
        if (cached != null && cached.owner == owner && cached.revision == revision &&
            cached.day == d && valid(owner, cached.guard)
        ) return cached
        val guard = newMenuGuard()
        if (!valid(owner, guard)) return null
        // A throwing read becomes a cached entry with readable false rather than an exception.
        val result = runCatching { WorkdayStore(prefs, owner).unfinished() }
        // The session may have changed while reading; drop the result in that case.
        if (!valid(owner, guard)) return null
        return RecordCache(owner, revision, d, guard, result.getOrNull(), result.isSuccess)
            .also { recordCache = it }
    }

    /**
     * UNKNOWN when there is no NORMAL owner, the guard fails or the read threw. Paused wins over
     * an open operation, and an unfinished record with neither maps to NONE.
     */
    fun workdayState(): WorkdayState {
        val current = record() ?: return WorkdayState.UNKNOWN
        if (!current.readable) return WorkdayState.UNKNOWN
        return when {
            current.record == null -> WorkdayState.NONE
            current.record.paused -> WorkdayState.PAUSED
            current.record.hasOpenOperation -> WorkdayState.ACTIVE
            else -> WorkdayState.NONE
        }
    }

    /**
     * Returns null when mode is not NORMAL or the session guard fails before or after reading.
     */
    fun panelData(): FloatingHubSummaryRules.PanelData? {
        val owner = normalOwner() ?: return null
        val now = System.currentTimeMillis()
        val d = day(now)
        val cached = panelCache
        if (cached != null && cached.owner == owner && cached.revision == revision &&
            cached.day == d && valid(owner, cached.guard)
        ) return cached.data
        val guard = newMenuGuard()
        if (!valid(owner, guard)) return null

        val zone = ZoneId.systemDefault()
        val period = FinancialPeriodRules.period(FinancialPeriodKind.DAY, d, zone)
        val decisionsKey = DriverHistoryStore.key("offer_decisions", owner)
        // Any failure, such as invalid JSON, falls back to Choices(null, null), leaving accepted
        // count and last offer null.
        val choices = runCatching {
            val raw = DriverHistoryStore.read(prefs, "offer_decisions", owner)
            val array = JSONArray(raw)
            // Non-object elements are dropped here, then entries DecisionHistoryStore::entry
            // rejects are dropped.
            val rawEntries = (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            val parsed = rawEntries.mapNotNull(DecisionHistoryStore::entry)
            // Every stored entry must carry a schema version the summary understands.
            val supported = rawEntries.all { raw ->
                val version = when (val value = raw.opt("schemaVersion")) {
                    is Int -> value.toLong()
                    is Long -> value
                    else -> null
                }
                // Only an Int or Long schemaVersion is passed as a number; any other type, or a
                // missing key, passes null alongside whether the key exists.
                FloatingHubSummaryRules.supportedDecisionSchema(raw.has("schemaVersion"), version)
            }
            // True only if the key exists, every entry's schema is supported and every element
            // parsed; five elements with one non-object give four parsed, so false.
            val exists = prefs.contains(decisionsKey) && supported && parsed.size == array.length()
            FloatingHubSummaryRules.choices(parsed, exists, period, now)
        }.getOrDefault(FloatingHubSummaryRules.Choices(null, null))

        // Null when no history key exists or when loading or building throws.
        val completed = if (prefs.contains(DriverHistoryStore.key("history", owner))) {
            runCatching {
                val snapshot = TripAccountingStore.load(prefs, owner)
                // Decisions are passed empty, so the report covers only completed and pending
                // rides within the day's period.
                val report = FinancialPeriodRules.build(
                    decisions = emptyList(), completedRides = snapshot.history, pendingRides = snapshot.pending,
                    range = period, financialScope = FinancialHistoryScopeStore.load(prefs, owner),
                    financialRowsPartial = snapshot.partial
                )
                FloatingHubSummaryRules.completedRecorded(report, sourceComplete = !snapshot.partial)
            }.getOrNull()
        } else null

        // Re-checked after the reads so data read for a replaced session is neither cached nor
        // returned.
        if (!valid(owner, guard)) return null
        return FloatingHubSummaryRules.PanelData(
            day = d.toString(),
            acceptedRecorded = choices.acceptedRecorded,
            completedRecorded = completed,
            lastOffer = choices.lastOffer
        ).also { panelCache = PanelCache(owner, revision, d, guard, it) }
    }

    /**
     * Keys are compared against the user id current at callback time, not at registration.
     * SharedPreferences holds listeners weakly, so the returned closure, which references the
     * listener, must be kept for callbacks to continue.
     */
    fun observe(observer: () -> Unit): () -> Unit {
        // Any change to the owner's decision, history or workday data invalidates both caches.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            val owner = EffectiveAccessRuntime.current().userId
            val changed = key == DriverHistoryStore.key("offer_decisions", owner) ||
                key == DriverHistoryStore.key("history", owner) ||
                key == DriverHistoryStore.key("pending_accepted", owner) ||
                key?.startsWith(DriverHistoryStore.key("history", owner) + "_") == true ||
                key == RefinementSettings.key(owner, "workdays") ||
                key == "ui_language"
            if (changed) {
                // Bumping revision and clearing both caches forces the next call to rebuild from
                // storage.
                revision += 1L
                recordCache = null
                panelCache = null
                observer()
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        return { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
}
