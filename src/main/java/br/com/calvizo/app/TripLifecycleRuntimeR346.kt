/*
 * Keeps one process-wide session (owner, row and guard) and a pending completion notice for it.
 * update replaces the session and creates a Finish only when the same trip goes from IN_TRIP to
 * COMPLETED under the same guard instance. Callers read the notice with completion, claim it once
 * with takeCompletion, and can drop it with discardCompletion or clear. Every method that reads or
 * writes this shared state is synchronized on the object, and the guard is compared by identity. A
 * guard that throws counts as false.
 */
package br.com.calvizo.app

@Suppress("TooManyFunctions")
internal object TripLifecycleRuntimeR346 {
    class Finish(
        val owner: String,
        val row: TripLifecycleR346.Row,
        val elapsed: Long
    ) {
        /**
         * Only takeCompletion sets these, which switches the notice from its pending window to its
         * active window.
         */
        internal var consumed = false
        internal var consumedAt: Long? = null
    }

    const val FINISH_ACTIVE_MS = 10_000L
    const val FINISH_PENDING_MS = 3_000L

    private var owner: String? = null
    private var row: TripLifecycleR346.Row? = null
    /**
     * The guard is stored by reference, and every check compares it with === to the guard a caller
     * passes.
     */
    private var allowed: () -> Boolean = { false }
    private var finish: Finish? = null

    @Synchronized
    fun update(account: String, value: TripLifecycleR346.Row, guard: () -> Boolean, completedElapsed: Long? = null) {
        val previous = row
        // Completion needs the same account, and a previous IN_TRIP row with the same id,
        // acceptedAt and startedAt. The new row must be a valid COMPLETED one, the guard must be
        // the same instance and must return true, and completedElapsed must be non-negative.
        val completion = owner == account && previous?.state == TripLifecycleR346.State.IN_TRIP &&
            previous.id == value.id && previous.acceptedAt == value.acceptedAt &&
            previous.startedAt == value.startedAt &&
            value.state == TripLifecycleR346.State.COMPLETED &&
            TripLifecycleR346.valid(value) && allowed === guard &&
            runCatching(allowed).getOrDefault(false) && completedElapsed != null && completedElapsed >= 0L
        // Any change of owner, row or guard drops a pending notice, while an identical repeated
        // update keeps it. A completion always changes the row, so the old notice is dropped
        // before the new one is set.
        if (owner != account || row != value || allowed !== guard) finish = null
        owner = account; row = value; allowed = guard
        // The completion check above already proved that completedElapsed is not null.
        if (completion) finish = Finish(account, value, completedElapsed!!)
    }

    @Synchronized
    fun running(account: String?, id: String): Boolean =
        owner == account && row?.id == id && row?.state == TripLifecycleR346.State.IN_TRIP &&
            runCatching(allowed).getOrDefault(false)

    @Synchronized
    fun completion(account: String?, elapsed: Long): Finish? {
        val value = finish ?: return null
        // A notice that fails validation is removed, so later calls also return null.
        if (completionValid(account, value, elapsed)) return value
        finish = null
        return null
    }

    // An untaken finish expires after FINISH_PENDING_MS; a taken one stays valid for FINISH_ACTIVE_MS after taking.
    @Synchronized
    fun completionValid(account: String?, value: Finish, elapsed: Long): Boolean =
        finish === value && owner == account && value.owner == account && row == value.row &&
            runCatching(allowed).getOrDefault(false) && elapsed >= value.elapsed &&
            if (!value.consumed) elapsed - value.elapsed <= FINISH_PENDING_MS else
                value.consumedAt != null && elapsed >= value.consumedAt!! &&
                    elapsed - value.consumedAt!! <= FINISH_ACTIVE_MS

    @Synchronized
    fun takeCompletion(account: String?, elapsed: Long): Finish? {
        // Example: a notice stamped at 10,000 and taken at 12,000 is inside the 3,000 ms pending
        // window. consumedAt becomes 12,000, so the notice stays valid until 22,000, but a second
        // take returns null.
        val value = completion(account, elapsed) ?: return null
        if (value.consumed) return null
        value.consumed = true
        value.consumedAt = elapsed
        return value
    }

    @Synchronized
    fun discardCompletion(account: String?) {
        // A null account only matches when no owner is set.
        if (owner == account) finish = null
    }

    fun completionBody(english: Boolean): String =
        if (english) "Trip completed. Check the amount received in Wallet." else "Viagem conclu\u00edda. Confira o valor recebido na Carteira."

    @Synchronized
    fun clear(expectedGuard: (() -> Boolean)? = null) {
        // If a caller passes a guard that is no longer the stored instance, nothing is reset, so a
        // stale caller cannot wipe a newer session.
        if (expectedGuard != null && allowed !== expectedGuard) return
        owner = null; row = null; finish = null; allowed = { false }
    }
}
