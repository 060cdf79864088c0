/*
 * Keeps a small in-memory cache of recent location fixes, each tied to an owner and to a validity
 * closure that is checked again later. Both public publish calls go through publish. It clears the
 * owner's entries and returns unless consent, owner, caller permission, accuracy, age, cell and a
 * stored epoch all pass. An accepted fix also drops every other owner's entries. current checks
 * each stored closure again and returns the newest fix that fits the caller's observation time.
 * Every public method is synchronized on the object.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import android.location.Location
import android.os.SystemClock
import kotlin.collections.ArrayDeque

object ZonesLocationR346 {
    /**
     * valid is run again on every prune, so an entry disappears once its consent, epoch or access
     * conditions stop holding.
     */
    private data class Entry(val owner: String, val fix: ZonesRulesR346.Fix, val valid: () -> Boolean)
    private val cached = ArrayDeque<Entry>()

    @Synchronized fun clear(owner: String) { cached.removeAll { it.owner == owner } }

    @Synchronized fun publishForeground(p: SharedPreferences, owner: String, location: Location, allowed: () -> Boolean) {
        publish(p, owner, location, false, allowed)
    }

    @Synchronized fun publishTracked(p: SharedPreferences, owner: String, location: Location, allowed: () -> Boolean) {
        publish(p, owner, location, true, allowed)
    }

    private fun publish(
        p: SharedPreferences, owner: String, location: Location, tracked: Boolean, allowed: () -> Boolean
    ) {
        if (tracked && !ZonesStoreR346.trackingConsent(p, owner)) { clear(owner); return }
        if (!ZonesStoreR346.consent(p, owner) || !DriverHistoryStore.ownerUnchanged(owner)) { clear(owner); return }
        if (!runCatching { allowed() }.getOrDefault(false)) { clear(owner); return }
        val now = SystemClock.elapsedRealtime()
        // Turns the fix's nanosecond boot clock into milliseconds so it can be compared with
        // elapsedRealtime. For example, a fix at 100_000 ms seen when now is 161_000 ms is 61 s
        // old and is rejected below.
        val at = location.elapsedRealtimeNanos / 1_000_000L
        if (!location.hasAccuracy() || location.accuracy !in 0f..100f || at <= 0L ||
            at > now || now - at > 60_000L) { clear(owner); return }
        val cell = ZonesRulesR346.cell(location.latitude, location.longitude) ?: run { clear(owner); return }
        val epoch = p.getString(ZonesStoreR346.epochKey(owner), null) ?: run { clear(owner); return }
        // Captures the epoch read at publish time, so if the stored epoch changes later, this
        // entry stops being valid.
        fun valid(): Boolean =
            p.getString(ZonesStoreR346.epochKey(owner), null) == epoch &&
                ZonesStoreR346.consent(p, owner) &&
                (!tracked || ZonesStoreR346.trackingConsent(p, owner)) &&
                DriverHistoryStore.ownerUnchanged(owner) &&
                !EffectiveAccessRuntime.current().blocked &&
                runCatching { allowed() }.getOrDefault(false)
        val proof = EffectiveAccessRuntime.currentSessionOwnerGuard(owner) { valid() }
        if (!proof()) { clear(owner); return }
        // Keep only this owner's fresh fixes that are still valid.
        cached.removeAll { it.owner != owner || now - it.fix.elapsed > 60_000L || !runCatching { it.valid() }.getOrDefault(false) }
        // A fix counts as a duplicate only if both its timestamp and its cell match.
        if (cached.none { it.fix.elapsed == at && it.fix.cell == cell }) {
            cached.addLast(Entry(owner, ZonesRulesR346.Fix(cell, at, location.accuracy), proof))
            // Evicts the oldest entries first, keeping at most 16.
            while (cached.size > 16) cached.removeFirst()
        }
    }

    @Synchronized fun current(owner: String, observedElapsed: Long): ZonesRulesR346.Fix? {
        val now = SystemClock.elapsedRealtime()
        cached.removeAll { now - it.fix.elapsed > 60_000L || !runCatching { it.valid() }.getOrDefault(false) }
        // Fixes newer than observedElapsed are skipped, so the caller never gets a fix from after
        // the moment it observed.
        return cached.filter {
            it.owner == owner && it.fix.elapsed <= observedElapsed &&
                observedElapsed - it.fix.elapsed <= 60_000L
        }.maxByOrNull { it.fix.elapsed }?.fix
    }
}
