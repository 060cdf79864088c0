/*
 * Coordinates camera start and stop requests between string-identified owners: a single
 * start-ticket slot guarded by a lock and a generation counter, a small set of nonce-keyed stop
 * tickets, and an identity-based visibility registry. capture turns a snapshot of owner, lease,
 * activity and StartView into an Intent, and the mayDispatch checks re-validate that intent
 * against fresh state, rejecting it if the generation or completed revision moved in between. A
 * start runs reserve, attachNonce, bind, report acks, then complete or cancel. Every guard goes
 * through checked, so a throwing guard counts as false.
 */
package br.com.calvizo.app

import java.util.IdentityHashMap
import java.util.UUID

internal object CameraHubR317 {
    /**
     * Lifetime of start and stop tickets, in the units of the now arguments: a ticket issued at
     * 1000 is live while now is below 31000 and expired from 31000 on.
     */
    const val TTL = 30_000L

    val starts = Starts()
    val stops = Stops()
    val visibility = Visibility()

    enum class Phase { PREPARING, RECORDING, ROTATING, STOPPING }
    enum class Ack { WAITING, PREPARING, RECORDING, STOPPING, FAILED, CANCELLED }
    data class Lease(
        val token: Any,
        val owner: String,
        val requestKey: Any?,
        val phase: Phase,
    )

    class StartTicket(
        val owner: String,
        val issuedAt: Long,
        val guard: () -> Boolean,
    ) {
        @Volatile var cancelled = false
            internal set
        @Volatile var complete = false
            internal set
        @Volatile var lease: Lease? = null
            internal set
        @Volatile var nonce: String? = null
            internal set
        @Volatile var request: CameraStartRequestR313? = null
            internal set
        @Volatile var ack = Ack.WAITING
            internal set
        internal var listener: (() -> Unit)? = null

        /**
         * A clock that runs backwards (now below issuedAt) makes the ticket not current, as does a
         * guard that throws.
         */
        fun current(currentOwner: String?, now: Long) =
            !cancelled && currentOwner == owner && now >= issuedAt &&
                now - issuedAt < TTL && checked(guard)
    }

    /**
     * Turns an exception from the guard into false, so a failing guard always denies.
     */
    private fun checked(guard: () -> Boolean) = runCatching(guard).getOrDefault(false)

    /**
     * Snapshot of the start slot; generation rises on every reserve, cancel and complete, so an
     * unchanged generation means the slot was not touched in between.
     */
    data class StartView(val generation: Long, val ticket: StartTicket?)

    /**
     * Holds at most one start ticket at a time.
     */
    class Starts {
        private val lock = Any()
        private var current: StartTicket? = null
        private var generation = 0L

        fun view() = synchronized(lock) { StartView(generation, current) }

        // Returns null for a blank owner, negative time, a failing guard, or when the slot is
        // still taken after a stale ticket is cleared.
        fun reserve(owner: String?, now: Long, guard: () -> Boolean): StartTicket? {
            if (owner.isNullOrBlank() || now < 0L || !checked(guard)) return null
            // The stale ticket is cancelled outside the lock because cancel takes the lock itself
            // and then runs the request's cancel and listener; a ticket still current for this
            // owner is left alone, so the reserve below fails.
            synchronized(lock) { current }?.takeIf { !it.current(owner, now) }?.let(::cancel)
            return synchronized(lock) {
                // Another caller may have filled the slot between the two lock sections, in which
                // case this reserve yields null.
                if (current != null) null
                else StartTicket(owner, now, guard).also {
                    current = it
                    generation++
                }
            }
        }

        // Only the ticket still in the slot and not cancelled can take a non-blank nonce.
        fun attachNonce(ticket: StartTicket, nonce: String): Boolean = synchronized(lock) {
            (current === ticket && !ticket.cancelled && nonce.isNotBlank()).also {
                if (it) ticket.nonce = nonce
            }
        }

        fun find(nonce: String?, owner: String?, now: Long): StartTicket? {
            val found = synchronized(lock) { current }?.takeIf { nonce != null && it.nonce == nonce }
                ?: return null
            // A matching nonce is not enough; the ticket must also be current for the given owner
            // and time.
            return found.takeIf { it.current(owner, now) }
        }

        // Cancels only at or past TTL for the same owner; cancel still returns false if the ticket
        // has already left the slot.
        fun retireExpired(ticket: StartTicket, owner: String?, now: Long) =
            ticket.owner == owner && now >= ticket.issuedAt &&
                now - ticket.issuedAt >= TTL && cancel(ticket)

        fun retireExpiredNonce(nonce: String?, owner: String?, now: Long) =
            synchronized(lock) { current }?.takeIf { nonce != null && it.nonce == nonce }
                ?.let { retireExpired(it, owner, now) } ?: false

        // Binds once: a second bind fails because request is already set.
        fun bind(
            ticket: StartTicket,
            request: CameraStartRequestR313,
            listener: () -> Unit,
        ) = synchronized(lock) {
            (current === ticket && !ticket.cancelled && ticket.request == null).also {
                if (it) {
                    ticket.request = request
                    ticket.listener = listener
                }
            }
        }

        // Ignores reports for an absent, cancelled or completed ticket or for a request other than
        // the bound one, compared by identity.
        fun report(requestKey: Any?, lease: Lease?, ack: Ack) {
            var notify: (() -> Unit)? = null
            synchronized(lock) {
                val ticket = current ?: return
                if (
                    requestKey == null || ticket.request !== requestKey ||
                    ticket.cancelled || ticket.complete
                ) return
                // A lease, when present, must belong to the ticket's owner and request.
                if (lease != null &&
                    (lease.owner != ticket.owner || lease.requestKey !== requestKey)
                ) return
                ticket.ack = ack
                if (lease != null) ticket.lease = lease
                notify = ticket.listener
            }
            // The listener runs outside the lock and its exceptions are swallowed, so a listener
            // may call back into Starts without deadlocking.
            notify?.let { runCatching(it) }
        }

        // Returns false if the ticket is no longer in the slot, so the request is cancelled and
        // the listener fires at most once per ticket.
        fun cancel(ticket: StartTicket): Boolean {
            var listener: (() -> Unit)?
            synchronized(lock) {
                if (current !== ticket) return false
                current = null
                generation++
                ticket.cancelled = true
                ticket.ack = Ack.CANCELLED
                listener = ticket.listener
                // Cleared under the lock so a later report cannot reach this listener.
                ticket.listener = null
            }
            ticket.request?.cancel()
            listener?.let { runCatching(it) }
            return true
        }

        // Retires the current ticket once its request has been acknowledged as recording.
        fun complete(ticket: StartTicket): Boolean = synchronized(lock) {
            // RECORDING alone is not enough; the stored lease must also point at the bound
            // request.
            if (current !== ticket || ticket.cancelled || ticket.ack != Ack.RECORDING) return@synchronized false
            if (ticket.lease?.requestKey !== ticket.request) return@synchronized false
            current = null
            generation++
            ticket.complete = true
            ticket.listener = null
            true
        }
    }

    /**
     * The nonce source can be replaced, and issue rejects a blank or duplicate value it produces.
     */
    class Stops(private val nonce: () -> String = { UUID.randomUUID().toString() }) {
        private val lock = Any()
        private val tickets = linkedMapOf<String, Ticket>()

        // Only the lease's current owner can get a stop ticket, and only while the lease is
        // preparing or recording.
        fun issue(lease: Lease, currentOwner: String?, now: Long, guard: () -> Boolean): String? {
            if (
                currentOwner != lease.owner || now < 0L ||
                lease.phase !in setOf(Phase.PREPARING, Phase.RECORDING) || !checked(guard)
            ) return null
            val value = nonce()
            return synchronized(lock) {
                // Expired tickets, and tickets dated after now, are pruned before the size check
                // so they do not use up the cap.
                tickets.entries.removeAll {
                    now < it.value.issuedAt || now - it.value.issuedAt >= TTL
                }
                // With eight live tickets a ninth issue returns null until one expires, is
                // consumed or is discarded.
                if (tickets.size >= 8 || value.isBlank() || tickets.containsKey(value)) null
                else value.also { tickets[it] = Ticket(lease, now, guard) }
            }
        }

        fun consume(value: String?, actual: Lease?, currentOwner: String?, now: Long): Boolean {
            // The ticket is removed before validation, so each nonce works once even when the
            // checks below fail.
            val ticket = synchronized(lock) { value?.let(tickets::remove) } ?: return false
            return actual != null && actual.token === ticket.lease.token &&
                actual.owner == ticket.lease.owner &&
                currentOwner == ticket.lease.owner &&
                actual.phase in setOf(Phase.PREPARING, Phase.RECORDING) &&
                now >= ticket.issuedAt && now - ticket.issuedAt < TTL && checked(ticket.guard)
        }

        fun discard(value: String?) {
            synchronized(lock) { tickets.remove(value) }
        }

        fun end(lease: Any?) {
            synchronized(lock) {
                // Drops every stop ticket whose lease token is the given object, compared by
                // identity.
                tickets.entries.removeAll { it.value.lease.token === lease }
            }
        }

        private data class Ticket(
            val lease: Lease,
            val issuedAt: Long,
            val guard: () -> Boolean,
        )
    }

    class Visibility {
        /**
         * Identity keys keep distinct owners apart even when they are equal by equals.
         */
        private val owners = IdentityHashMap<Any, Boolean>()
        @Synchronized fun set(owner: Any, visible: Boolean) {
            if (visible) owners[owner] = true else owners.remove(owner)
        }
        @Synchronized fun any() = owners.isNotEmpty()
        @Synchronized fun contains(owner: Any) = owners.containsKey(owner)
    }

    sealed interface Intent {
        data class Start(
            val owner: String,
            val guard: () -> Boolean,
            val generation: Long,
            val completedRevision: Int,
        ) : Intent
        data class Stop(val lease: Lease, val guard: () -> Boolean) : Intent
        data class Cancel(val ticket: StartTicket, val guard: () -> Boolean) : Intent
        data class Recover(
            val ticket: StartTicket,
            val guard: () -> Boolean,
            val generation: Long,
            val completedRevision: Int,
        ) : Intent
        data class Busy(val saving: Boolean) : Intent
        data object Unavailable : Intent
    }

    /**
     * Precedence: a foreign lease makes it Unavailable, then an own lease decides stop or busy,
     * then activity, then any pending ticket, and only then a fresh start.
     */
    fun capture(
        owner: String?,
        guard: () -> Boolean,
        canStart: Boolean,
        lease: Lease?,
        active: Boolean,
        view: StartView,
        completedRevision: Int,
        now: Long,
    ): Intent {
        if (owner.isNullOrBlank() || !checked(guard)) return Intent.Unavailable
        lease?.let {
            if (it.owner != owner) return Intent.Unavailable
        }
        return when {
            lease != null -> when (lease.phase) {
                Phase.PREPARING, Phase.RECORDING -> Intent.Stop(lease, guard)
                Phase.STOPPING -> Intent.Busy(true)
                Phase.ROTATING -> Intent.Busy(false)
            }
            active -> Intent.Busy(false)
            view.ticket != null -> when {
                view.ticket.current(owner, now) -> Intent.Cancel(view.ticket, guard)
                // A ticket of this owner that has reached TTL can be recovered only when a start
                // is allowed; one of another owner makes it Unavailable.
                view.ticket.owner == owner && now >= view.ticket.issuedAt &&
                    now - view.ticket.issuedAt >= TTL -> if (canStart) {
                    Intent.Recover(
                        view.ticket,
                        guard,
                        view.generation,
                        completedRevision,
                    )
                } else Intent.Unavailable
                else -> Intent.Unavailable
            }
            canStart -> Intent.Start(owner, guard, view.generation, completedRevision)
            else -> Intent.Unavailable
        }
    }

    /**
     * A start captured at generation 4 is refused once any reserve, cancel or complete has moved
     * the generation to 5.
     */
    fun mayDispatchStart(
        intent: Intent.Start,
        currentOwner: String?,
        view: StartView,
        active: Boolean,
        completedRevision: Int,
        canStart: Boolean,
    ) = currentOwner == intent.owner && view.ticket == null &&
        view.generation == intent.generation && !active &&
        completedRevision == intent.completedRevision && canStart && checked(intent.guard)

    /**
     * Token identity ties the stop to the exact lease that was captured, not just one with equal
     * fields.
     */
    fun mayDispatchStop(intent: Intent.Stop, actual: Lease?, currentOwner: String?) =
        actual != null && actual.token === intent.lease.token &&
            actual.owner == intent.lease.owner && currentOwner == actual.owner &&
            actual.phase in setOf(Phase.PREPARING, Phase.RECORDING) && checked(intent.guard)

    fun mayDispatchRecovery(
        intent: Intent.Recover,
        currentOwner: String?,
        view: StartView,
        active: Boolean,
        completedRevision: Int,
        canStart: Boolean,
        now: Long,
    ) = currentOwner == intent.ticket.owner && view.ticket === intent.ticket &&
        view.generation == intent.generation && !active &&
        completedRevision == intent.completedRevision && canStart &&
        now >= intent.ticket.issuedAt && now - intent.ticket.issuedAt >= TTL &&
        checked(intent.guard)

    /**
     * True only when ticket, lease and request agree by identity and the live lease is recording
     * for the same owner.
     */
    fun acknowledged(
        ticket: StartTicket,
        request: CameraStartRequestR313,
        actual: Lease?,
        owner: String?,
    ) = !ticket.cancelled && ticket.ack == Ack.RECORDING && actual != null &&
        actual.phase == Phase.RECORDING &&
        ticket.lease?.token === actual.token && actual.requestKey === request &&
        actual.owner == owner && ticket.owner == owner

    /**
     * Cancels a ticket that is still current and returns the live lease only if it belongs to the
     * ticket's bound request and owner.
     */
    fun cancelPending(
        intent: Intent.Cancel,
        starts: Starts,
        actual: Lease?,
        owner: String?,
        now: Long,
    ): Lease? {
        if (!checked(intent.guard) || !intent.ticket.current(owner, now)) return null
        val owned = intent.ticket.request?.let { request ->
            actual?.takeIf { it.requestKey === request && it.owner == owner }
        }
        // The cancel happens even when no owned lease is found; the lease is looked up first
        // because cancel also cancels the request.
        starts.cancel(intent.ticket)
        return owned
    }
}
