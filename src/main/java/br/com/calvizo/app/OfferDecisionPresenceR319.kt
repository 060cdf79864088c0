/*
 * Tracks, for each (package, window, owner) scope, the offer currently shown and the offers
 * recently replaced, so that a later click can be tied to exactly one confirmed offer. The caller
 * must first call bind to set the owner, provider and guard, then eligibilitySnapshot to allow
 * scopes; only then does focus issue Tickets. Each Ticket snapshots the binding counter, frame
 * epoch, revision and focus serial, and later calls compare it with the live state, so a clear, a
 * refocus, a revision bump or a loss of eligibility makes older tickets fail. Confirmed offers
 * pass from observeConfirmed through the session into activate, and forEvent and revalidate
 * resolve clicks against the live candidate and the queued ones.
 */
package br.com.calvizo.app

import java.util.ArrayDeque

internal class OfferDecisionPresenceR319(private val session: OfferDecisionSession) {

    data class Scope(val pkg: String, val window: Int, val owner: String?)

    /**
     * Unlike a Ticket, an operation is not time-limited and ignores frame.revision; it is compared
     * against operationEpoch. invalidateWindow does not bump operationEpoch, so an operation can
     * outlive that invalidation.
     */
    class Operation internal constructor(
        internal val binding: Long,
        internal val frame: Long,
        internal val focus: Long,
        internal val epoch: Long,
        internal val scope: Scope,
    )

    /**
     * startedAt..deadline is the 3 s window set by focus; changing and revised copy both values
     * forward, so a reissued ticket never gets a longer life.
     */
    class Ticket internal constructor(
        internal val binding: Long,
        internal val frame: Long,
        internal val revision: Long,
        internal val focus: Long,
        val scope: Scope,
        val startedAt: Long,
        val deadline: Long,
    )

    /**
     * seen is the latest activation time and firstSeen the first activation of the same token;
     * frame holds the frame epoch and binding the binding counter at activation.
     */
    data class Candidate(
        val pkg: String,
        val window: Int,
        val owner: String?,
        val token: Long,
        val offer: ExtractedOffer,
        val seen: Long,
        val firstSeen: Long,
        internal val frame: Long,
        internal val binding: Long,
    )

    class PublishedGeometry internal constructor(
        val pkg: String,
        val window: Int,
        val owner: String?,
        val token: Long,
        internal val binding: Long,
    )

    /**
     * at is the retirement time; binding lets forEvent drop entries queued under an earlier
     * binding.
     */
    private data class Retired(
        val candidate: Candidate,
        val at: Long,
        val binding: Long,
    )

    /**
     * epoch comes from serial when the frame is created and never changes; revision and
     * operationEpoch are bumped by invalidations, while operationToken remembers the last
     * activated token.
     */
    private data class Frame(
        val epoch: Long,
        var revision: Long = 0L,
        var value: Candidate? = null,
        var freshConfirmation: Boolean = true,
        var operationEpoch: Long = 0L,
        var operationToken: Long? = null,
    )

    companion object {
        // Text counts as ending evidence only when it carries no fare, distance, time or address hints.
        fun endingEvidence(text: String, complete: Boolean): Boolean =
            complete && text.isNotBlank() && text.length <= 30_000 &&
                !Regex("r\\$|\\b[0-9]+(?:[.,][0-9]+)?\\s*(?:km|min(?:utos?)?)\\b|\\b(?:rua|avenida|embarque|desembarque)\\b", RegexOption.IGNORE_CASE)
                    .containsMatchIn(text)
    }

    /**
     * Only a full clear increments this counter, so every Ticket, Operation, Candidate, Retired
     * entry and PublishedGeometry made earlier stops matching.
     */
    private var binding = 0L
    private var provider: String? = null
    private var owner: String? = null
    private var bindingGuard: () -> Boolean = { false }
    private val frames = LinkedHashMap<Scope, Frame>()
    private val recent = ArrayDeque<Retired>()
    private var eligible: Set<Scope> = emptySet()
    private var focused: Scope? = null
    /**
     * Bumped when focus moves to another scope and on every clear, so a ticket from an earlier
     * focus fails even if focus returns to its scope.
     */
    private var focusSerial = 0L
    private var serial = 0L
    /**
     * Starts at -1 so that a first timestamp of 0 is accepted.
     */
    private var lastTime = -1L

    /**
     * operationEpoch is read at this moment, so a later token change in activate invalidates the
     * returned operation.
     */
    fun operation(ticket: Ticket?, now: Long): Operation? =
        if (valid(ticket, now)) frames[ticket!!.scope]?.let { frame ->
            Operation(binding, frame.epoch, focusSerial, frame.operationEpoch, ticket.scope)
        } else null

    fun operationValid(operation: Operation?): Boolean = operation != null &&
        bound() && operation.binding == binding &&
        operation.scope.owner == owner && operation.scope in eligible && focused == operation.scope &&
        operation.focus == focusSerial && frames[operation.scope]?.let { frame ->
            frame.epoch == operation.frame && frame.operationEpoch == operation.epoch
        } == true

    /**
     * A guard that throws counts as unbound.
     */
    private fun checked(g: () -> Boolean) = runCatching(g).getOrDefault(false)
    private fun bound() = owner != null && checked(bindingGuard)

    // A negative or backwards timestamp drops the whole binding.
    private fun clock(now: Long): Boolean {
        if (now < 0 || now < lastTime) { clear(); return false }
        lastTime = now; return true
    }

    /**
     * Rebinding the same owner and provider while the guard still holds is a no-op that keeps the
     * frames. Anything else fully clears first, so a failing factory or guard leaves the instance
     * unbound.
     */
    fun bind(nextOwner: String?, nextProvider: String?, now: Long, guardFactory: () -> (() -> Boolean)): Boolean {
        if (!clock(now)) return false
        if (nextOwner.isNullOrBlank() || nextProvider.isNullOrBlank()) { clear(); return false }
        if (this.owner == nextOwner && this.provider == nextProvider && bound()) return true
        clear()
        val guard = runCatching(guardFactory).getOrNull() ?: return false
        if (!checked(guard)) return false
        this.owner = nextOwner; this.provider = nextProvider; bindingGuard = guard
        return true
    }

    fun focus(pkg: String, window: Int, account: String?, now: Long): Ticket? {
        if (!clock(now)) return null
        if (!bound() || account != owner || pkg.isBlank() || window < 0) return null
        val scope = Scope(pkg, window, account)
        if (scope !in eligible) return null
        // Switching to a different scope bumps focusSerial, which invalidates tickets held for any
        // other scope.
        if (focused != scope) { focused = scope; focusSerial++ }
        // At most 32 frames exist; a 33rd new scope drops the whole binding instead of evicting
        // one.
        if (scope !in frames && frames.size >= 32) { clear(); return null }
        val frame = frames.getOrPut(scope) { Frame(++serial) }
        // Deadline saturates instead of overflowing.
        val deadline = if (now > Long.MAX_VALUE - 3_000) Long.MAX_VALUE else now + 3_000
        return Ticket(binding, frame.epoch, frame.revision, focusSerial, scope, now, deadline)
    }

    /**
     * Performs every check except the time window; retainable and sameReadContext rely on this.
     */
    private fun structural(ticket: Ticket?): Boolean = ticket != null && bound() &&
        ticket.binding == binding && ticket.scope.owner == owner && ticket.scope in eligible &&
        focused == ticket.scope && ticket.focus == focusSerial &&
        frames[ticket.scope]?.let { it.epoch == ticket.frame && it.revision == ticket.revision } == true

    /**
     * For example, focus at 1000 gives a ticket valid for now from 1000 to 4000 inclusive.
     */
    fun valid(ticket: Ticket?, now: Long): Boolean =
        ticket != null && now in ticket.startedAt..ticket.deadline && structural(ticket)

    /**
     * The request must fall inside the ticket window, and now may trail it by under 12 s: with
     * requestAt 2000, now 13 999 passes and 14 000 fails. now is not checked against the deadline.
     */
    fun retainable(ticket: Ticket?, pkg: String, window: Int, account: String?, now: Long, requestAt: Long): Boolean =
        structural(ticket) && ticket!!.scope == Scope(pkg, window, account) &&
            requestAt in ticket.startedAt..ticket.deadline && now >= requestAt && now - requestAt < 12_000L

    fun sameReadContext(previous: Ticket?, current: Ticket?): Boolean =
        structural(previous) && structural(current) &&
            previous!!.binding == current!!.binding && previous.frame == current.frame &&
            previous.revision == current.revision && previous.focus == current.focus && previous.scope == current.scope

    /**
     * Returns true at most once until invalidateWindow or a loss of eligibility sets the flag
     * again; activate also clears it.
     */
    fun consumeFreshConfirmation(ticket: Ticket?, now: Long): Boolean =
        valid(ticket, now) && frames.getValue(ticket!!.scope).let { val fresh = it.freshConfirmation; it.freshConfirmation = false; fresh }

    /**
     * A value is queued only when asked and when at is not before its seen time; the queue keeps
     * the newest 32 entries.
     */
    private fun retire(frame: Frame, at: Long, queue: Boolean) {
        val value = frame.value
        if (value != null && queue && at >= value.seen) recent.addLast(Retired(value, at, binding))
        frame.value = null
        while (recent.size > 32) recent.removeFirst()
    }

    /**
     * A different offer retires the stored one into the queue and bumps the revision and
     * operationEpoch, so the passed ticket fails structural afterwards and only the returned one
     * is usable.
     */
    fun changing(ticket: Ticket?, value: ExtractedOffer, now: Long): Ticket? {
        val clock = clock(now)
        if (!clock || !valid(ticket, now)) return null
        val frame = frames.getValue(ticket!!.scope)
        if (frame.value != null && frame.value?.offer != value) {
            retire(frame, now, true); frame.revision++; frame.operationEpoch++
        }
        return Ticket(binding, frame.epoch, frame.revision, focusSerial, ticket.scope, ticket.startedAt, ticket.deadline)
    }

    /**
     * The invalidation bumps the revision, so the caller must switch to the returned ticket.
     */
    fun revised(ticket: Ticket?, now: Long, allowQueued: Boolean): Ticket? {
        if (!clock(now) || !valid(ticket, now)) return null
        invalidateWindow(ticket!!.scope.pkg, ticket.scope.window, ticket.scope.owner, now, allowQueued)
        val frame = frames[ticket.scope] ?: return null
        return Ticket(binding, frame.epoch, frame.revision, focusSerial, ticket.scope, ticket.startedAt, ticket.deadline)
    }

    /**
     * This needs no binding. With allowQueued false the value is discarded and queued entries for
     * this window are purged, so no click can match them; with true the value is queued instead.
     */
    fun invalidateWindow(pkg: String, window: Int, account: String?, now: Long, allowQueued: Boolean = false) {
        if (!clock(now)) return
        val scope = Scope(pkg, window, account)
        frames[scope]?.let { retire(it, now, allowQueued); it.revision++; it.freshConfirmation = true }
        if (!allowQueued) recent.removeIf { it.candidate.pkg == pkg && it.candidate.window == window && it.candidate.owner == account }
    }

    fun eligibilitySnapshot(scopes: Set<Scope>, now: Long) {
        if (!clock(now)) return
        // Any scope with another owner, a blank package or a negative window, or more than 32
        // scopes, drops the binding entirely.
        if (!bound() || scopes.size > 32 || scopes.any { it.owner != owner || it.pkg.isBlank() || it.window < 0 }) {
            clear(); return
        }
        val lost = eligible - scopes
        eligible = scopes.toSet()
        // Scopes that lost eligibility keep their frames, but their values are queued and every
        // ticket and operation for them is invalidated.
        lost.forEach { scope -> frames[scope]?.let { frame -> retire(frame, now, true); frame.revision++; frame.operationEpoch++; frame.freshConfirmation = true } }
    }

    /**
     * The token must be positive; the observation itself comes from the session.
     */
    fun observeConfirmed(ticket: Ticket?, token: Long, value: ExtractedOffer, now: Long): OfferDecisionSession.Observation? =
        if (clock(now) && ticket != null && token > 0 && now >= ticket.startedAt && valid(ticket, now))
            session.observe(ticket.scope.pkg, ticket.scope.window, token, value, ticket.scope.owner, now)
        else null

    fun activate(ticket: Ticket?, observed: OfferDecisionSession.Observation, value: ExtractedOffer, now: Long, persisted: Boolean): Boolean {
        if (!clock(now) || !valid(ticket, now)) return false
        // Unpersisted values invalidate the window and purge its queued candidates.
        if (!persisted) { invalidateWindow(ticket!!.scope.pkg, ticket.scope.window, ticket.scope.owner, now, false); return false }
        val current = observed.current
        if (current.pkg != ticket!!.scope.pkg || current.window != ticket.scope.window ||
            current.owner != ticket.scope.owner || current.token <= 0L) return false
        val frame = frames.getValue(ticket.scope)
        val old = frame.value
        // The first token (operationToken null) leaves operations valid; a different later token
        // invalidates them.
        if (frame.operationToken != null && frame.operationToken != current.token) frame.operationEpoch++
        frame.operationToken = current.token
        // A repeated token replaces the stored candidate without queuing it; a new token queues
        // the old one.
        if (old?.token != current.token) retire(frame, now, true)
        // Token 7 activated at 1000 and again at 1500 gives firstSeen 1000 and seen 1500.
        frame.value = Candidate(current.pkg, current.window, current.owner, current.token, value, now,
            if (old != null && old.token == current.token) old.firstSeen else now, frame.epoch, binding)
        frame.freshConfirmation = false
        return true
    }

    fun forEvent(pkg: String, window: Int, account: String?, eventAt: Long, now: Long): Candidate? {
        // The event may not lie in the future or be more than 2 s old.
        if (!clock(now) || !bound() || account != owner || eventAt < 0 || eventAt > now || now - eventAt > 2_000) return null
        // Prunes entries from other bindings, entries retired in the future, and entries retired
        // over 2 s ago.
        recent.removeIf { it.binding != binding || now < it.at || now - it.at > 2_000L }
        val scope = Scope(pkg, window, account)
        val live = frames[scope]?.value?.takeIf { scope in eligible && matches(pkg, window, account, eventAt, it) }
        // Only entries retired at or after the event qualify, since the event could have hit them
        // while they were shown.
        val queued = recent.filter { it.binding == binding && eventAt <= it.at && matches(pkg, window, account, eventAt, it.candidate) }.map { it.candidate }
        val candidates = listOfNotNull(live) + queued
        // Exactly one distinct (frame, token) must remain; none or two different offers yield null
        // rather than a guess.
        val unique = candidates.distinctBy { it.frame to it.token }.singleOrNull() ?: return null
        val current = session.clickCandidate(pkg, window, unique.token, account, eventAt, now) ?: return null
        return unique.takeIf { current.token == unique.token && current.owner == account }
    }

    /**
     * With firstSeen 1000 and seen 3000, events from 1000 to 11 500 match, and 11 501 does not.
     */
    private fun matches(pkg: String, window: Int, account: String?, eventAt: Long, candidate: Candidate) =
        candidate.pkg == pkg && candidate.window == window && candidate.owner == account &&
            eventAt >= candidate.firstSeen && eventAt <= candidate.seen + 8_500

    /**
     * These are diagnostic labels checked in order; "event" is returned when a live, recent
     * candidate exists.
     */
    fun missingReason(pkg: String, window: Int, account: String?, now: Long): String = when {
        !bound() || account != owner -> "owner"
        Scope(pkg, window, account) !in eligible -> "window"
        frames[Scope(pkg, window, account)]?.value == null -> "none"
        now < frames.getValue(Scope(pkg, window, account)).value!!.seen || now - frames.getValue(Scope(pkg, window, account)).value!!.seen > 8_500L -> "age"
        else -> "event"
    }

    /**
     * Reruns forEvent at the current time; it fails if the candidate was replaced, expired, became
     * ambiguous or was refused by the session.
     */
    fun revalidate(candidate: Candidate, eventAt: Long, now: Long): Boolean {
        if (candidate.binding != binding || !bound()) return false
        val current = forEvent(candidate.pkg, candidate.window, candidate.owner, eventAt, now) ?: return false
        return current.binding == candidate.binding &&
            current.frame == candidate.frame && current.token == candidate.token
    }

    fun publishedGeometry(ticket: Ticket?, token: Long, now: Long): PublishedGeometry? =
        if (ticket != null && token > 0 && valid(ticket, now))
            PublishedGeometry(ticket.scope.pkg, ticket.scope.window, ticket.scope.owner, token, binding)
        else null

    /**
     * The candidate, the published record and the caller's package, window, account and token must
     * all agree, under the current binding.
     */
    fun geometryMatches(candidate: Candidate, published: PublishedGeometry?, pkg: String?, window: Int, account: String?, token: Long): Boolean =
        published != null && candidate.binding == binding && bound() &&
            published.binding == candidate.binding && candidate.pkg == published.pkg &&
            candidate.window == published.window && candidate.owner == published.owner &&
            candidate.token == published.token && pkg == published.pkg && window == published.window &&
            account == published.owner && token == published.token

    fun acceptsScreen(ticket: Ticket?, pkg: String, window: Int, account: String?, now: Long): Boolean =
        valid(ticket, now) && ticket!!.scope == Scope(pkg, window, account)

    /**
     * reminderId must equal the provider joined with the live token, such as "p:42" for token 42,
     * and the candidate must have been seen within the last 120 s.
     */
    fun canEndReminder(ticket: Ticket?, reminderId: String?, canonicalProvider: String, now: Long): Boolean =
        if (!valid(ticket, now) || reminderId == null) false else frames[ticket!!.scope]?.value?.let {
            now >= it.seen && now - it.seen <= 120_000L && reminderId == "$canonicalProvider:${it.token}"
        } == true

    // With a timestamp only the focus and eligibility are reset; without one the binding is dropped entirely.
    fun clear(now: Long? = null) {
        // The binding counter stays the same, so retired values remain matchable by forEvent for
        // their usual window.
        if (now != null) { if (!clock(now)) return; frames.values.forEach { retire(it, now, true); it.revision++ }; eligible = emptySet(); focused = null; focusSerial++; return }
        // Full reset: the counters bump and the session is told to drop its interactions.
        frames.clear(); recent.clear(); eligible = emptySet(); owner = null; provider = null
        bindingGuard = { false }; focused = null; focusSerial++; serial++; binding++
        session.invalidateInteractionsR319()
    }
}
