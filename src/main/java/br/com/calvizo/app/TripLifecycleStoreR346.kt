/*
 * Keeps each owner's trip rows as a JSON array in SharedPreferences, next to a boolean marker that
 * flags the stored value as unconfirmed. summary returns the rows only when the owner checks pass
 * and the marker is clear; otherwise it returns an empty snapshot flagged false. save treats one
 * row change as a compare-and-set against the caller's expected prior row and checks it against a
 * table of allowed state moves. It then sets the marker, writes the data and clears the marker, in
 * that order, rechecking the owner between steps. An unconfirmed marker or a stored value that
 * cannot be decoded blocks both reading and saving for that owner.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object TripLifecycleStoreR346 {
    /**
     * A null or blank owner gives a null key, which summary and save treat as having no storage.
     */
    fun storageKey(owner: String?) = owner?.takeIf { it.isNotBlank() }?.let { RefinementSettings.key(it, "trip_lifecycle_r346") }
    /**
     * The marker key is the storage key plus a suffix, so it is null exactly when storageKey is
     * null.
     */
    fun uncertaintyKey(owner: String?) = storageKey(owner)?.let { "${it}_unconfirmed" }
    private fun decode(raw: String): List<TripLifecycleR346.Row> {
        // Input over 32768 characters or 64 rows throws, as does a missing field, an unknown state
        // name, an invalid row or a duplicate id; callers turn any throw into failure through
        // runCatching.
        require(raw.length <= 32768)
        val array = JSONArray(raw)
        require(array.length() <= 64)
        return (0 until array.length()).map { index ->
            val value = array.getJSONObject(index)
            TripLifecycleR346.Row(
                value.getString("id"),
                value.getString("provider"),
                TripLifecycleR346.State.valueOf(value.getString("state")),
                value.getLong("acceptedAt"),
                if (value.isNull("startedAt")) null else value.getLong("startedAt"),
                if (value.isNull("endedAt")) null else value.getLong("endedAt")
            )
        }.also { rows -> require(rows.all(TripLifecycleR346::valid) && rows.distinctBy { it.id }.size == rows.size) }
    }
    /**
     * Null timestamps are written as JSON null, so decode's isNull checks read them back as null.
     */
    private fun encode(rows: List<TripLifecycleR346.Row>) = JSONArray().also { array ->
        rows.forEach { row -> array.put(JSONObject().put("id", row.id).put("provider", row.provider).put("state", row.state.name).put("acceptedAt", row.acceptedAt).put("startedAt", row.startedAt ?: JSONObject.NULL).put("endedAt", row.endedAt ?: JSONObject.NULL)) }
    }.toString()

    fun summary(p: SharedPreferences, owner: String?): TripLifecycleR346.Snapshot {
        val key = storageKey(owner) ?: return TripLifecycleR346.Snapshot(emptyList(), false)
        if (!summaryValidOwner(owner) || p.getBoolean(uncertaintyKey(owner), false))
            return TripLifecycleR346.Snapshot(emptyList(), false)
        // A missing value decodes as an empty array, which gives a confirmed, empty snapshot.
        val rows = runCatching { decode(p.getString(key, "[]") ?: "[]") }.getOrNull()
        // The owner check runs again after decoding, so a change during the read throws the rows
        // away.
        return if (rows == null || !summaryValidOwner(owner))
            TripLifecycleR346.Snapshot(emptyList(), false)
        else TripLifecycleR346.Snapshot(rows, true)
    }

    private fun summaryValidOwner(owner: String?): Boolean {
        return DriverHistoryStore.ownerUnchanged(owner) &&
            !EffectiveAccessRuntime.current().blocked
    }

    /**
     * Returns true only when the row is stored, or was already stored unchanged, and the owner is
     * still current at the end.
     */
    @Synchronized
    fun save(p: SharedPreferences, owner: String, row: TripLifecycleR346.Row, expected: TripLifecycleR346.Row?, allowed: () -> Boolean): Boolean {
        val key = storageKey(owner) ?: return false
        val uncertaintyKey = uncertaintyKey(owner)!!
        // ownerCurrent includes the caller's allowed check, and a throw from it counts as not
        // allowed.
        fun ownerCurrent(): Boolean {
            return DriverHistoryStore.ownerUnchanged(owner) &&
                runCatching { allowed() }.getOrDefault(false)
        }
        if (!ownerCurrent() || !TripLifecycleR346.valid(row) ||
            p.getBoolean(uncertaintyKey, false)) return false
        val before = p.getString(key, null)
        // A stored value that cannot be decoded makes save fail rather than be overwritten.
        val existing = runCatching { decode(before ?: "[]") }.getOrNull() ?: return false
        val prior = existing.singleOrNull { it.id == row.id }
        // The stored row with this id must equal expected, where null means no row yet; for
        // example, expected null with an existing row fails.
        if (prior != expected) return false
        // Saving an identical row writes nothing and succeeds only if the owner is still current.
        if (prior == row) return ownerCurrent()
        if (expected == null && row.state != TripLifecycleR346.State.ACCEPTED) return false
        // An update must keep acceptedAt and provider. ACCEPTED may move to IN_TRIP or CANCELLED,
        // and IN_TRIP may move to COMPLETED or CANCELLED with startedAt unchanged; every other
        // prior state is final.
        if (expected != null && (row.acceptedAt != expected.acceptedAt || row.provider != expected.provider ||
            when (expected.state) {
                TripLifecycleR346.State.ACCEPTED ->
                    row.state !in setOf(TripLifecycleR346.State.IN_TRIP, TripLifecycleR346.State.CANCELLED)
                TripLifecycleR346.State.IN_TRIP ->
                    row.state !in setOf(TripLifecycleR346.State.COMPLETED, TripLifecycleR346.State.CANCELLED) ||
                        row.startedAt != expected.startedAt
                else -> true
            })) return false
        // The changed row moves to the end and only the last 64 rows are kept, matching decode's
        // cap; with 64 stored rows and a new id, the first row is dropped.
        val encoded = encode((existing.filterNot { it.id == row.id } + row).takeLast(64))
        // Fails if another writer changed the raw value after it was read.
        if (!ownerCurrent() || p.getString(key, null) != before) return false
        // The unconfirmed marker stays set unless the new value was written and read back intact.
        return try {
            // Because the marker is set before the data is written, an interrupted write leaves
            // summary empty and later saves refused.
            if (!p.edit().putBoolean(uncertaintyKey, true).commit()) return false
            if (!ownerCurrent()) return false
            if (p.edit().putString(key, encoded).commit() &&
                ownerCurrent() && p.getString(key, null) == encoded &&
                p.edit().putBoolean(uncertaintyKey, false).commit() &&
                ownerCurrent() && !p.getBoolean(uncertaintyKey, true)
            ) true
            else {
                p.edit().putBoolean(uncertaintyKey, true).commit()
                false
            }
        } catch (e: Exception) {
            // A thrown exception also sets the marker, and any failure of that commit is ignored.
            runCatching { p.edit().putBoolean(uncertaintyKey, true).commit() }
            false
        }
    }
}
