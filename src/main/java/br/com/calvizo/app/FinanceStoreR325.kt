/*
 * Keeps a finance value and its recovery journal behind a port, so an interrupted save can be
 * detected on load and resumed. load checks the stored finance document, then compares it with the
 * journal's before and after values to mark the state as settled, pending or a problem. save first
 * writes the old value with an uncommitted journal, then writes the new value with a committed
 * journal. Each write is a compare-and-commit against the exact prior snapshot and is followed by
 * a re-read. The guard is re-checked between steps, and a failed commit tries to roll the port
 * back.
 */
package br.com.calvizo.app

class FinanceStoreR325(private val port: FinancePortR325) {
    val scope: String get() = port.scope
    enum class Failure { UNCONFIRMED, CONTEXT_CHANGED, CONFLICT, INVALID }
    data class View(val raw: String?, val pending: FinanceAttemptR325? = null, val problem: Boolean = false)
    data class Saved(val raw: String? = null, val confirmed: Boolean = false, val failure: Failure? = null)
    fun load(): View { return try {
        val snapshot = port.read()
        FinanceDocumentR325.document(snapshot.finance)
        if (snapshot.recovery == null) return View(snapshot.finance)
        val (attempt, committed) = FinanceDocumentR325.journal(snapshot.recovery, scope)
        // Committed with a matching after value is settled and committed with any other value is a
        // problem; uncommitted while finance still equals before comes back as pending so the
        // caller can resume it.
        when { committed && snapshot.finance == attempt.after -> View(snapshot.finance); committed -> View(snapshot.finance, problem = true); snapshot.finance == attempt.before -> View(attempt.before, pending = attempt); else -> View(snapshot.finance, problem = true) }
    } catch (e: Exception) { View(null, problem = true) } }
    /**
     * A guard that throws counts as false, which callers report as CONTEXT_CHANGED.
     */
    private fun current(guard: () -> Boolean): Boolean = runCatching(guard).getOrDefault(false)
    private fun commit(expected: FinanceSnapshotR325, next: FinanceSnapshotR325): Boolean = runCatching { port.compareAndCommit(expected, next) }.getOrDefault(false)
    /**
     * Rolls back only if the port still holds exactly the snapshot this call tried to write, so
     * another writer's value is left alone; errors are swallowed.
     */
    private fun compensate(attempted: FinanceSnapshotR325, previous: FinanceSnapshotR325) { runCatching { if (port.read() == attempted) port.compareAndCommit(attempted, previous) } }
    // Two-phase write: the attempt is journaled against the old value first, then the new value is published.
    fun save(attempt: FinanceAttemptR325, guard: () -> Boolean): Saved {
        if (attempt.scope != scope) return Saved(failure = Failure.CONTEXT_CHANGED)
        if (!current(guard)) return Saved(failure = Failure.CONTEXT_CHANGED)
        return try {
            // The uncommitted journal must parse back to an equal attempt, otherwise a later load
            // could not recover it.
            if (runCatching { FinanceDocumentR325.journal(attempt.journal(false), scope).first == attempt }.getOrDefault(false).not()) return Saved(failure = Failure.INVALID)
            val live = port.read(); val existing = live.recovery?.let { FinanceDocumentR325.journal(it, scope) }
            // Equal to attempt.operationId only when this same operation's uncommitted journal is
            // already stored, so the prepare write below is skipped on resume.
            var ensureJournal = existing?.first?.operationId
            when {
                existing == null || existing.first.operationId != attempt.operationId -> { if (existing?.second == false) return Saved(failure = Failure.CONFLICT); if (live.finance != attempt.before) return Saved(failure = Failure.CONFLICT) }
                existing.first != attempt -> return Saved(failure = Failure.CONFLICT)
                // Already committed: commits the live snapshot onto itself, then re-reads to
                // confirm the port still holds it.
                existing.second -> { if (live.finance != attempt.after) return Saved(failure = Failure.CONFLICT); if (!current(guard)) return Saved(failure = Failure.CONTEXT_CHANGED); val ack = commit(live, live); return if (ack && port.read() == live && current(guard)) Saved(raw = attempt.after, confirmed = true) else Saved(failure = if (current(guard)) Failure.UNCONFIRMED else Failure.CONTEXT_CHANGED) }
            }
            val prepared = FinanceSnapshotR325(attempt.before, attempt.journal(false))
            if (ensureJournal != attempt.operationId) { if (!current(guard)) return Saved(failure = Failure.CONTEXT_CHANGED); if (!commit(live, prepared)) { compensate(prepared, live); return Saved(failure = Failure.UNCONFIRMED) } } else if (live.finance != attempt.before) return Saved(failure = Failure.CONFLICT)
            if (!current(guard)) return Saved(failure = Failure.CONTEXT_CHANGED)
            // Re-read confirms the prepared snapshot is what the port now holds before the new
            // value is published.
            if (port.read() != prepared) return Saved(failure = Failure.CONFLICT)
            val committed = FinanceSnapshotR325(attempt.after, attempt.journal(true))
            if (!current(guard)) return Saved(failure = Failure.CONTEXT_CHANGED)
            // Compensation targets the committed snapshot, so it reverts to prepared only if the
            // failed write actually landed.
            val ack = commit(prepared, committed); if (!ack) { compensate(committed, prepared); return Saved(failure = Failure.UNCONFIRMED) }
            if (port.read() != committed) return Saved(failure = Failure.CONFLICT)
            if (!current(guard)) return Saved(failure = Failure.CONTEXT_CHANGED)
            Saved(raw = attempt.after, confirmed = true)
        } catch (e: Exception) { Saved(failure = Failure.UNCONFIRMED) }
    }
}
