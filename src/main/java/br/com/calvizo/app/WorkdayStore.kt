/*
 * Keeps each owner's workdays as a JSON array of day rows in SharedPreferences and changes them
 * only through compare-and-swap steps. Every mutation takes the shared monitor, checks the owner,
 * reloads and validates the whole journal, and compares the stored row with the caller's expected
 * record. It then asks WorkdayRules, or WorkdayJournalR335Rules for addClosed, for the new record
 * and persists it. Writes go through FinancialHistoryCommitRules.writeWithCompensation with a
 * block that restores the earlier values. Corrections append the raw prior row to a revisions
 * array instead of passing through save, whose checks refuse changed revisions.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Before each operation, ownerCheck is called with owner; when it returns false, read, current,
 * unfinished and save throw, while the other mutations return false or null.
 */
class WorkdayStore(
    private val prefs: SharedPreferences,
    private val owner: String?,
    private val ownerCheck: (String?) -> Boolean = DriverHistoryStore::ownerUnchanged
) {
    /**
     * RefinementSettings.key derives the key from owner and "workdays", so each owner value gets
     * its own journal string.
     */
    private val key = RefinementSettings.key(owner, "workdays")
    /**
     * The monitor lives in the companion object, so every WorkdayStore instance locks the same
     * object. Because synchronized is reentrant, nested calls such as current or save inside a
     * locked block do not deadlock.
     */
    companion object { private val monitor = Any() }

    /**
     * A record that fails WorkdayRules.valid throws, and so does a missing required field such as
     * "day" or "initial". Revision snapshots are decoded with withRevisions false, so nested
     * "before" objects are never searched for revisions of their own.
     */
    private fun decode(o: JSONObject, withRevisions: Boolean = true): WorkdayRecord {
        // Rows written with another pause layout cannot be read safely.
        check(!o.has("pauseSchema") || o.getInt("pauseSchema") == 1) { "Unsupported workday pause schema" }
        return WorkdayRecord(
            o.getString("day"), o.getDouble("initial"),
            if (o.has("final") && !o.isNull("final")) o.getDouble("final") else null,
            o.optLong("elapsed"), decodeTime(o, "running"), o.optInt("closings"),
            decodeTime(o, "startedAt"), decodeTime(o, "endedAt"),
            if (withRevisions && o.has("revisions") && !o.isNull("revisions")) {
                val array = o.getJSONArray("revisions")
                List(array.length()) { index ->
                    val item = array.getJSONObject(index)
                    // Each revision entry needs a correctedAt time and a "before" snapshot, and
                    // that snapshot must also pass validation.
                    WorkdayRevision(item.getLong("correctedAt"), decode(item.getJSONObject("before"), false))
                }
            } else emptyList(),
            operationInitial = if (o.has("operationInitial") && !o.isNull("operationInitial")) o.getDouble("operationInitial") else null,
            operationStartedAt = decodeTime(o, "operationStartedAt"),
            operations = o.optJSONArray("operations")?.let { list ->
                List(list.length()) { index ->
                    val value = list.getJSONObject(index)
                    // In org.json, isNull is true for absent keys as well as JSON null, so a
                    // missing startedAt, endedAt or costPerKmUsed becomes null. A missing
                    // pausedMillis becomes 0.
                    WorkdayOperation(value.getDouble("initial"), value.getDouble("final"),
                        if (value.isNull("startedAt")) null else value.getLong("startedAt"),
                        if (value.isNull("endedAt")) null else value.getLong("endedAt"),
                        value.getLong("elapsed"),
                        if (value.isNull("costPerKmUsed")) null else value.getDouble("costPerKmUsed"),
                        if (value.has("pausedMillis")) value.getLong("pausedMillis") else 0L)
                }
            } ?: emptyList(),
            operationCostPerKm = if (o.has("operationCostPerKm") && !o.isNull("operationCostPerKm")) o.optDouble("operationCostPerKm", Double.NaN) else null,
            pausedAt = decodeTime(o, "pausedAt"),
            operationPausedMillis = if (o.has("operationPausedMillis")) o.getLong("operationPausedMillis") else 0L)
                .also { check(WorkdayRules.valid(it)) { "Invalid workday record" } }
    }

    /**
     * Returns null when the key is absent or JSON null, otherwise the stored long.
     */
    private fun decodeTime(o: JSONObject, name: String) =
        if (o.has(name) && !o.isNull(name)) o.getLong(name) else null

    /**
     * Returns the raw array so callers can edit rows in place and keep fields that decode ignores.
     * Because every row is decoded first, a corrupt row throws before any change is made; a
     * missing key reads as an empty journal.
     */
    private fun readRows(): JSONArray {
        val rows = JSONArray(prefs.getString(key, "[]") ?: "[]")
        val records = List(rows.length()) { decode(rows.getJSONObject(it)) }
        // Two rows with the same day string make the whole journal unreadable, not just that day.
        check(records.map { it.day }.distinct().size == records.size) { "Invalid workday journal" }
        return rows
    }

    fun read(): List<WorkdayRecord> = synchronized(monitor) {
        check(ownerCheck(owner)) { "Account changed" }
        val rows = readRows()
        List(rows.length()) { decode(rows.getJSONObject(it)) }
    }
    /**
     * The default is today's ISO yyyy-MM-dd string, and days are compared as exact strings.
     */
    fun current(day: String = LocalDate.now().toString()) = read().firstOrNull { it.day == day }
    /**
     * Returns the last row, in journal order, whose operation is still open.
     */
    fun unfinished(): WorkdayRecord? = read().findLast { it.hasOpenOperation }

    /**
     * Returns false when the owner changed, the stored row differs from expected, include returns
     * null, or anything throws. The write skips the checks in save.
     */
    fun addClosed(expected: WorkdayRecord?, day: String, operation: WorkdayOperation): Boolean = synchronized(monitor) {
        ownerCheck(owner) && runCatching {
            val rows = readRows(); val records = List(rows.length()) { decode(rows.getJSONObject(it)) }
            // A null expected means the caller expects no row yet for that day.
            if (records.firstOrNull { it.day == day } != expected) return@runCatching false
            val updated = WorkdayJournalR335Rules.include(expected, day, operation, records) ?: return@runCatching false
            val index = records.indexOfFirst { it.day == day }
            // Using the existing row as the base keeps keys that encode does not set, including
            // revisions.
            val encoded = encode(updated, if (index >= 0) rows.getJSONObject(index) else null)
            if (index >= 0) rows.put(index, encoded) else rows.put(encoded)
            write(rows); true
        }.getOrDefault(false)
    }

    /**
     * Deletes a row only if it has no open operation, exactly one raw row carries that day, and
     * that row decodes equal to expected.
     */
    fun removeClosed(expected: WorkdayRecord): Boolean = synchronized(monitor) {
        if (!ownerCheck(owner) || expected.hasOpenOperation) return@synchronized false
        runCatching {
            val rows = readRows()
            val indexes = (0 until rows.length()).filter {
                rows.getJSONObject(it).getString("day") == expected.day
            }
            val index = indexes.singleOrNull() ?: return@runCatching false
            if (decode(rows.getJSONObject(index)) != expected) return@runCatching false
            rows.remove(index); write(rows); true
        }.getOrDefault(false)
    }

    /**
     * Shared compare-and-swap path for pause and resume. It returns null when the owner changed,
     * the stored row differs, change returns null, or save throws. An unchanged result is returned
     * without a write.
     */
    private fun transition(expected: WorkdayRecord, change: (WorkdayRecord) -> WorkdayRecord?) =
        synchronized(monitor) {
            if (!ownerCheck(owner)) return@synchronized null
            runCatching {
                val updated = if (current(expected.day) == expected) change(expected) else null
                if (updated != null && updated != expected) save(updated)
                updated
            }.getOrNull()
        }

    /**
     * When the record enters the paused state, save calls write with pauseReading set.
     */
    fun pauseOperation(expected: WorkdayRecord, now: Long) =
        transition(expected) { WorkdayRules.pause(it, now) }

    fun resumeOperation(expected: WorkdayRecord, now: Long) =
        transition(expected) { WorkdayRules.resume(it, now) }

    /**
     * With continuation, an existing record is continued and a missing one yields null. Otherwise
     * a new operation begins at initial. A failure while reading the cost setting becomes a null
     * cost rather than aborting.
     */
    fun openOperation(expected: WorkdayRecord?, day: String, initial: Double, now: Long, continuation: Boolean = false): WorkdayRecord? = synchronized(monitor) {
        if (!ownerCheck(owner)) return@synchronized null
        runCatching {
            val current = current(day)
            val updated = if (current != expected) null else if (continuation)
                current?.let {
                    val value = runCatching { DriverCostSettings.value(prefs, owner) }.getOrNull()
                    WorkdayRules.continueOperation(it, now, value) } else {
                val value = runCatching { DriverCostSettings.value(prefs, owner) }.getOrNull()
                WorkdayRules.beginOperation(day, initial, current, now, value)
            }
            if (updated != null && updated != current) save(updated)
            updated
        }.getOrNull()
    }

    /**
     * The closed result is computed before reloading. If the stored row no longer equals expected,
     * the result is kept only when it equals what is stored. Example: after a first call saves R2
     * from R, a repeated call with R gets R2 back and writes nothing.
     */
    fun closeOperation(expected: WorkdayRecord, finalReading: Double, now: Long): WorkdayRecord? = synchronized(monitor) {
        if (!ownerCheck(owner)) return@synchronized null
        runCatching {
            var updated = WorkdayRules.close(expected, finalReading, now)
            val previous = updated?.let { current(expected.day) }
            if (previous != expected) updated = updated?.takeIf { it == previous }
            else if (updated != null && updated != previous) save(updated)
            updated
        }.getOrNull()
    }

    /**
     * The base is copied through toString, so the caller's object is not mutated and its unknown
     * keys survive. Revisions are never written here, so a row keeps its existing array, and a new
     * row has none.
     */
    private fun encode(record: WorkdayRecord, base: JSONObject? = null) = JSONObject(base?.toString() ?: "{}")
        .put("pauseSchema", 1).put("pausedAt", record.pausedAt ?: JSONObject.NULL)
        .put("operationPausedMillis", record.operationPausedMillis)
        .put("day", record.day).put("initial", record.initial)
        .put("final", record.final ?: JSONObject.NULL).put("elapsed", record.elapsedMillis)
        .put("running", record.runningSince ?: JSONObject.NULL).put("closings", record.closings)
        .put("startedAt", record.startedAt ?: JSONObject.NULL).put("endedAt", record.endedAt ?: JSONObject.NULL)
        .put("operationCostPerKm", record.operationCostPerKm ?: JSONObject.NULL)
        .put("operationInitial", record.operationInitial ?: JSONObject.NULL)
        .put("operationStartedAt", record.operationStartedAt ?: JSONObject.NULL)
        .put("operations", JSONArray().apply {
            // The operations array is rebuilt in full from the record on each encode.
            record.operations.forEach {
                put(JSONObject().put("initial", it.initial).put("final", it.final)
                    .put("startedAt", it.startedAt ?: JSONObject.NULL).put("pausedMillis", it.pausedMillis)
                    .put("endedAt", it.endedAt ?: JSONObject.NULL).put("elapsed", it.elapsedMillis)
                    .put("costPerKmUsed", it.costPerKmUsed ?: JSONObject.NULL))
            }
        })

    /**
     * The journal string is captured first so the second block can restore it, or remove the key
     * if there was none. With pauseReading, automatic reading is switched off and its earlier
     * values are saved for restoring. A false result from writeWithCompensation throws.
     */
    private fun write(rows: JSONArray, pauseReading: Boolean = false) {
        check(ownerCheck(owner)) { "Account changed" }
        val before = prefs.getString(key, null)
        val readerKeys = setOf("auto_read_enabled", "auto_visible", "auto_seen_at", "auto_status")
        // Only keys already present are captured; a key absent before maps to null and is removed
        // when restoring.
        val readerBefore = if (pauseReading) prefs.all.filterKeys { it in readerKeys } else emptyMap()
        check(FinancialHistoryCommitRules.writeWithCompensation({
            val editor = prefs.edit().putString(key, rows.toString())
            if (pauseReading) editor.putBoolean("auto_read_enabled", false)
                .putBoolean("auto_visible", false).putLong("auto_seen_at", 0L)
                .putString("auto_status", "Turno pausado")
            editor.commit()
        }, {
            val editor = prefs.edit()
            if (before == null) editor.remove(key) else editor.putString(key, before)
            if (pauseReading) readerKeys.forEach { name ->
                when (val value = readerBefore[name]) {
                    null -> editor.remove(name)
                    is Boolean -> editor.putBoolean(name, value)
                    is Long -> editor.putLong(name, value)
                    is String -> editor.putString(name, value)
                    else -> error("Invalid reader preference")
                }
            }
            editor.commit()
        })) { "Unable to save workday" }
    }

    /**
     * Enforces the journal rules and throws IllegalStateException on any breach; transition,
     * openOperation and closeOperation catch this through runCatching. Unknown keys of the
     * existing row are kept by encoding on top of it.
     */
    fun save(record: WorkdayRecord) = synchronized(monitor) {
        check(ownerCheck(owner)) { "Account changed" }
        check(WorkdayRules.valid(record)) { "Invalid workday record" }
        val rows = readRows()
        val index = List(rows.length()) { it }.firstOrNull { rows.getJSONObject(it).getString("day") == record.day }
        val previous = index?.let { decode(rows.getJSONObject(it)) }
        check(previous == null || previous.initial == record.initial) { "Daily initial reading cannot change" }
        // Once a final reading exists it must stay present and not drop; a previous 1200.0 with a
        // new 1150.0 throws.
        check(previous?.final == null || record.final != null && record.final >= previous.final) {
            "Daily final reading cannot decrease" }
        check(previous == null || record.startedAt == previous.startedAt && record.revisions == previous.revisions &&
                record.elapsedMillis >= previous.elapsedMillis && record.closings >= previous.closings) {
            "Workday changed; reload it" }
        // The end time may change only when either side has an open operation or the final reading
        // changes too; other end-time edits must go through correct.
        check(previous == null || previous.hasOpenOperation || record.hasOpenOperation ||
                record.final != previous.final || record.endedAt == previous.endedAt) {
            "Use explicit correction to change the end time" }
        check(previous != null || record.revisions.isEmpty()) { "New workday cannot contain revisions" }
        if (record.hasOpenOperation) {
            // At most one day may hold an open operation at a time.
            val activeOnAnotherDay = List(rows.length()) { decode(rows.getJSONObject(it)) }
                .any { it.day != record.day && it.hasOpenOperation }
            check(!activeOnAnotherDay) { "Close the previous workday first" }
        }
        val encoded = encode(record, index?.let { rows.getJSONObject(it) })
        if (index == null) rows.put(encoded) else rows.put(index, encoded)
        // The reader preferences are reset only on the save that first makes the record paused,
        // including a new paused row, and not on later saves of an already paused record.
        write(rows, record.paused && previous?.paused != true)
    }

    /**
     * Returns true without writing when the rules give back an unchanged record. A null from the
     * rules, a stale expected, or any exception returns false.
     */
    fun correct(expected: WorkdayRecord, initial: Double, finalReading: Double?,
                startedAt: Long?, endedAt: Long?, now: Long = System.currentTimeMillis()): Boolean =
        synchronized(monitor) {
        if (!ownerCheck(owner)) return@synchronized false
        runCatching {
            val rows = readRows()
            val indexes = List(rows.length()) { it }.filter {
                rows.getJSONObject(it).getString("day") == expected.day
            }
            val index = indexes.singleOrNull() ?: return@runCatching false
            val rawBefore = rows.getJSONObject(index)
            if (decode(rawBefore) != expected) return@runCatching false
            val updated = WorkdayRules.correct(
                expected, initial, finalReading, startedAt, endedAt, now) ?: return@runCatching false
            if (updated == expected) return@runCatching true
            // The existing revisions are copied, and the new entry stores the raw prior row
            // without its revisions, matching how decode reads snapshots.
            val revisions = JSONArray(rawBefore.optJSONArray("revisions")?.toString() ?: "[]")
            revisions.put(JSONObject().put("correctedAt", now).put("before",
                JSONObject(rawBefore.toString()).apply { remove("revisions") }))
            // The row is written directly because save rejects any change to revisions.
            rows.put(index, encode(updated, rawBefore).put("revisions", revisions))
            write(rows); true
        }.getOrDefault(false)
    }

    /**
     * The index argument goes to WorkdayRules.correctOperation, while rowIndex is the journal row.
     * The revision and write steps match correct.
     */
    fun correctOperation(
        expected: WorkdayRecord,
        index: Int,
        initial: Double,
        finalReading: Double,
        startedAt: Long?,
        endedAt: Long?,
        now: Long = System.currentTimeMillis()
    ): Boolean = synchronized(monitor) {
        if (!ownerCheck(owner)) return@synchronized false
        runCatching {
            val rows = readRows()
            val indexes = List(rows.length()) { it }.filter {
                rows.getJSONObject(it).getString("day") == expected.day
            }
            val rowIndex = indexes.singleOrNull() ?: return@runCatching false
            val rawBefore = rows.getJSONObject(rowIndex)
            if (decode(rawBefore) != expected) return@runCatching false
            val updated = WorkdayRules.correctOperation(
                expected, index, initial, finalReading, startedAt, endedAt, now
            ) ?: return@runCatching false
            if (updated == expected) return@runCatching true
            val revisions = JSONArray(rawBefore.optJSONArray("revisions")?.toString() ?: "[]")
            revisions.put(JSONObject().put("correctedAt", now).put("before",
                JSONObject(rawBefore.toString()).apply { remove("revisions") }))
            rows.put(rowIndex, encode(updated, rawBefore).put("revisions", revisions))
            write(rows)
            true
        }.getOrDefault(false)
    }
}
