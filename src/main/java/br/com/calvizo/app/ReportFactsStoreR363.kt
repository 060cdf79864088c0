/*
 * Keeps one owner's report facts as an encoded string in SharedPreferences under the owner key,
 * next to a boolean marker under owner + "_unconfirmed". prepare checks that a service is editable
 * and matches the current service list, then returns a target that carries the store version it
 * saw. save uses that target, checks everything again, sets the marker, writes the new string,
 * reads it back and clears the marker. Every public method runs under one companion lock and first
 * checks the owner guard. While the marker stays set, every read and write is refused.
 */
package br.com.calvizo.app

import android.content.Context
import android.content.SharedPreferences

/**
 * In this constructor ownerCurrent defaults to a check that always passes.
 */
class ReportFactsStoreR363(
    private val prefs: SharedPreferences,
    private val owner: String,
    private val allowed: () -> Boolean,
    private val currentServices: () -> List<ReportServiceR363>,
    private val ownerCurrent: () -> Boolean = { true }
) {
    // Opens the private PREFS file through the application context and ties ownerCurrent to
    // DriverHistoryStore.ownerUnchanged for this owner.
    constructor(
        context: Context,
        owner: String,
        allowed: () -> Boolean,
        currentServices: () -> List<ReportServiceR363>
    ) : this(
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE),
        owner,
        allowed,
        currentServices,
        { DriverHistoryStore.ownerUnchanged(owner) }
    )

    // Set while a write is in flight; reads and writes are refused until it is cleared.
    private val marker get() = owner + "_unconfirmed"
    // Any exception thrown by the three checks counts as false, so callers get an owner_changed
    // status instead of a crash.
    private fun current() = runCatching { ReportFactsR363.uuid(owner) && ownerCurrent() && allowed() }.getOrDefault(false)
    private fun raw() = prefs.getString(owner, null)
    // The version changes whenever the stored string or the marker changes, so prepare and save
    // can spot edits made between their steps.
    private fun version() = ReportFactsR363.fingerprint(owner, raw(), prefs.getBoolean(marker, false).toString())
    // This returns a service only when exactly one distinct service has the id; otherwise it
    // returns null, which fails the caller's equality check.
    private fun source(id: String) = currentServices().filter { it.id == id }.distinct().singleOrNull()
    // The guard is checked again after decoding, so data decoded while the owner switched throws
    // instead of being returned.
    fun entries() = synchronized(lock) { if (!current()) throw IllegalStateException("owner_changed"); if (prefs.getBoolean(marker, false)) throw IllegalStateException("persist_unconfirmed"); ReportFactsR363.decode(raw(), owner).also { if (!current()) throw IllegalStateException("Check failed.") } }
    fun prepare(original: ReportServiceR363): ReportFactPreparationR363 = synchronized(lock) {
        if (!current()) return ReportFactPreparationR363("owner_changed")
        try {
            if (prefs.getBoolean(marker, false)) return ReportFactPreparationR363("persist_unconfirmed")
            val eligibility = ReportFactsR363.eligibility(original)
            if (eligibility != "editable") return ReportFactPreparationR363(eligibility)
            // The version is taken before the reads; if it differs at the end, the method returns
            // stale_facts.
            val before = version()
            if (source(original.id) != original) return ReportFactPreparationR363("stale_source")
            // The match needs both the service id and the fingerprint; if none or several match,
            // existing is null.
            val existing = entries().singleOrNull { it.serviceId == original.id && it.sourceFingerprint == original.sourceFingerprint }
            if (!current()) return ReportFactPreparationR363("owner_changed")
            if (before != version()) return ReportFactPreparationR363("stale_facts")
            // A null fingerprint throws here, and the catch turns it into data_error.
            ReportFactPreparationR363("prepared", ReportFactTargetR363(owner, original, original.sourceFingerprint ?: error("Required value was null."), existing, before))
        } catch (e: Exception) { ReportFactPreparationR363(if (current()) "data_error" else "owner_changed") }
    }
    fun save(target: ReportFactTargetR363, input: ReportFactInputR363, requestId: String, now: Long = System.currentTimeMillis()): ReportFactResultR363 = synchronized(lock) {
        if (target.owner != owner || !current()) return ReportFactResultR363("owner_changed")
        // Tells the catch block whether the marker write may have started.
        var pendingWritten = false
        return try {
            if (prefs.getBoolean(marker, false)) return ReportFactResultR363("persist_unconfirmed")
            val validation = ReportFactsR363.validateInput(input, now)
            if (validation != "valid") return ReportFactResultR363(validation)
            if (!ReportFactsR363.uuid(requestId)) return ReportFactResultR363("invalid_request")
            if (ReportFactsR363.eligibility(target.original) != "editable" || target.sourceFingerprint != target.original.sourceFingerprint || source(target.original.id) != target.original) return ReportFactResultR363("stale_source")
            val before = raw()
            val current = ReportFactsR363.decode(before, owner)
            // Unlike prepare, this matches on service id alone, so an old fact with a different
            // fingerprint is still replaced.
            val existing = current.singleOrNull { it.serviceId == target.original.id }
            // A request id already stored means a retry: the same service and the same input give
            // already_saved, and anything else gives conflict.
            current.singleOrNull { it.operationId == requestId }?.let {
                val duplicate = it.serviceId == target.original.id && ReportFactsR363.sameInput(it, input, target.sourceFingerprint) && current()
                return ReportFactResultR363(if (duplicate) "already_saved" else "conflict")
            }
            if (target.storeVersion != version()) return ReportFactResultR363("stale_facts")
            if (existing != null && ReportFactsR363.sameInput(existing, input, target.sourceFingerprint)) return ReportFactResultR363(if (current()) "unchanged" else "owner_changed")
            val fact = ReportFactR363(target.original.id,target.sourceFingerprint,input.actualServiceAt,input.serviceAmountCents,input.base,input.feeCents,input.costCents,input.costEstimated,now,requestId)
            // Removing the old fact before adding the new one leaves at most one fact per service
            // id.
            val next = ReportFactsR363.encode(owner, current.filterNot { it.serviceId == fact.serviceId } + fact)
            if (!current()) return ReportFactResultR363("owner_changed")
            if (before != raw() || target.storeVersion != version() || source(target.original.id) != target.original) return ReportFactResultR363("stale_source")
            pendingWritten = true
            // The marker is committed before the data, so a crash between the two writes leaves
            // the store blocked with persist_unconfirmed.
            if (!prefs.edit().putBoolean(marker, true).commit()) return ReportFactResultR363("persist_failed")
            // The write is read back and compared, because a commit that succeeds does not prove
            // the value is the one stored.
            if (!prefs.edit().putString(owner, next).commit() || !current() || raw() != next || source(target.original.id) != target.original) {
                restore(before, next); return ReportFactResultR363(if (current()) "persist_failed" else "owner_changed")
            }
            if (!prefs.edit().putBoolean(marker, false).commit() || !current()) {
                restore(before, next); return ReportFactResultR363(if (current()) "persist_failed" else "owner_changed")
            }
            ReportFactResultR363("saved")
        } catch (e: Exception) {
            // Forces the marker back on, so a store left half written stays blocked.
            if (pendingWritten) runCatching { prefs.edit().putBoolean(marker, true).commit() }
            ReportFactResultR363(if (current()) "data_error" else "owner_changed")
        }
    }
    // The rollback runs only if the stored string is still before or next. The value and the
    // cleared marker go in one commit. If the check fails, the marker is set again.
    private fun restore(before: String?, next: String): Boolean {
        val pending = raw(); if (pending != before && pending != next) return false
        val editor = prefs.edit(); if (before == null) editor.remove(owner) else editor.putString(owner, before)
        if (!editor.putBoolean(marker, false).commit() || raw() != before || prefs.getBoolean(marker, false)) {
            prefs.edit().putBoolean(marker, true).commit(); return false
        }
        return true
    }
    companion object {
        const val PREFS = "report_facts_r363"
        /**
         * Because the lock lives in the companion, all instances in the process share it, whatever
         * their owner.
         */
        internal val lock = Any()
    }
}
