package br.com.calvizo.app

/** Tracks observed offers, explicit choices and assignment state per app and owner. */
class OfferDecisionSession {
    /**
     * firstSeen keeps the first sighting while seen advances with each refresh.
     */
    data class Offer(
        val pkg: String, val window: Int, val token: Long, var value: ExtractedOffer,
        val owner: String?, var seen: Long, val firstSeen: Long = seen,
    )
    data class Observation(val current: Offer, val replaced: Offer?, val created: Boolean)

    private data class Click(
        val offer: Offer,
        val at: Long,
        val choice: String,
        val eventAt: Long,
    )
    private data class AliasClick(
        val token: Long, val owner: String?, val label: String, val at: Long,
    )
    private data class Accepted(
        val offer: Offer,
        var verifiedAt: Long,
    )

    private val offers = linkedMapOf<Pair<String, Int>, Offer>()
    private val idleSince = linkedMapOf<Pair<String, Int>, Long>()
    private val retired = linkedMapOf<Long, Offer>()
    private val retiredAt = linkedMapOf<Long, Long>()
    private val resolved = linkedSetOf<Long>()
    private val consumedConfirmation = linkedSetOf<String>()
    private val accepted = linkedMapOf<String, Accepted>()
    private val assignments = linkedMapOf<String, Assignment>()
    private var assignment = Assignment()
    private var assignmentOwner: String? = null
    private var assignmentPackage: String? = null
    private var aliasClick: AliasClick? = null
    private var clicked: Click? = null
    /**
     * The assignment properties below read the state of whichever package was scoped most
     * recently.
     */
    private fun assignmentScope(pkg: String) {
        assignmentPackage = pkg
        assignment = assignments.getOrPut(pkg) { Assignment() }
    }

    /**
     * Retains only a label accepted by safeAlias, tied to the same event,
     * owner, token and window as a current click candidate.
     */
    fun stageAlias(
        pkg: String, window: Int, token: Long, owner: String?,
        label: String, eventAt: Long, now: Long,
    ) {
        val safe = OfferValidatedLearningR335.safeAlias(label) ?: return
        if (clickCandidate(pkg, window, token, owner, eventAt, now) == null) return
        aliasClick = AliasClick(token, owner, safe, eventAt)
    }

    /** The staged label for the same token and owner, bounded to 30s. */
    fun validatedAlias(
        token: Long, owner: String?, observedAt: Long, now: Long,
    ): String? {
        // The label must be staged no later than the observation and at most 30 s before now.
        val alias = aliasClick?.takeIf {
            it.token == token && it.owner == owner &&
                it.at <= observedAt && now >= it.at && now - it.at <= 30_000L
        }
        return alias?.label
    }

    /** Starts the 30 s cancellation window for the single offer with this token. */
    fun confirmAccepted(token: Long, now: Long) {
        // If no stored offer, or more than one, carries this token, no acceptance is recorded, but
        // the token is still finished.
        val offer = (offers.values + retired.values).singleOrNull { it.token == token }
        if (offer != null) accepted[offer.pkg] = Accepted(offer, now)
        // Finishing marks the token resolved and blocks confirmation for its package until that
        // package is observed again.
        finish(token)
    }

    fun cancellationCandidate(
        pkg: String, window: Int, owner: String?, now: Long, observedAt: Long,
    ): Offer? {
        val a = accepted[pkg] ?: return null
        return a.offer.takeIf {
            it.owner == owner && it.window == window &&
                now >= a.verifiedAt && now - a.verifiedAt <= 30_000L &&
                observedAt >= a.verifiedAt &&
                offers.values.none {
                    it.pkg == pkg && it.owner == owner &&
                        it.token != a.offer.token && it.token !in resolved
                }
        }
    }

    /** Whether another unresolved current card for the same app and owner
     * makes the accepted offer ambiguous. */
    fun terminalAmbiguous(pkg: String, owner: String?): Boolean {
        val active = accepted[pkg] ?: return false
        return active.offer.owner == owner &&
            offers.values.any {
                it.pkg == pkg && it.owner == owner &&
                    it.token != active.offer.token && it.token !in resolved
            }
    }

    fun confirmCancellation(token: Long) {
        accepted.entries.removeAll { it.value.offer.token == token }
        finish(token)
    }

    private fun prune(owner: String?, now: Long) {
        accepted.entries.removeAll {
            // Acceptances from another owner, or ones verified in the future after the clock moved
            // back, are dropped.
            it.value.offer.owner != owner || now < it.value.verifiedAt
        }
        aliasClick?.takeIf {
            it.owner != owner || now < it.at || now - it.at > 30_000L
        }?.let { aliasClick = null }
        // A new owner discards assignment state for every package, not just the current one.
        if (assignmentOwner != owner) {
            assignmentOwner = owner
            assignments.clear()
            assignment = Assignment()
            assignmentPackage = null
        }
        offers.entries.removeAll {
            it.value.owner != owner || now < it.value.seen || now - it.value.seen > OBSERVATION_AGE_MS
        }
        retired.entries.removeAll {
            it.value.owner != owner || now < it.value.seen || now - it.value.seen > UBER_ASSIGNMENT_AGE_MS
        }
        retiredAt.keys.retainAll(retired.keys)
        clicked?.takeIf {
            it.offer.owner != owner || now < it.at ||
                now - it.at > if (it.offer.pkg == "com.ubercab.driver") UBER_ASSIGNMENT_AGE_MS else CLICK_AGE_MS
        }?.let { clicked = null }
        // Resolved tokens are kept only while their offer is still stored.
        resolved.retainAll((offers.values + retired.values).map { it.token }.toSet())
        idleSince.keys.retainAll(offers.keys)
    }

    fun observe(pkg: String, window: Int, token: Long, value: ExtractedOffer, owner: String?, now: Long): Observation {
        val key = pkg to window
        // Pruning runs first, so a change of owner has already cleared offers, acceptances and
        // assignment state before the old card is read.
        prune(owner, now)
        val old = offers[key]
        idleSince.remove(key)
        // The same card seen within 120 s is refreshed in place: it keeps its token and firstSeen,
        // and only value and seen move forward.
        if (old != null && now >= old.seen && now - old.seen <= OBSERVATION_AGE_MS &&
            OfferIdentityRules.sameCard(value, old.value)
        ) {
            // A fresh observation lifts the per-package confirmation block that finish set.
            consumedConfirmation.remove(pkg)
            old.value = OfferIdentityRules.identity(value, old.value)
            old.seen = now
            return Observation(old, null, false)
        }
        val current = Offer(pkg, window, token, value, owner, now)
        consumedConfirmation.remove(pkg)
        // The replaced card stays available by token, and its retire time stops later clicks from
        // binding to it.
        old?.let { retired[it.token] = it; retiredAt[it.token] = now }
        offers[key] = current
        // The replaced card is reported only if it was still fresh. One last seen over 120 s ago
        // is retired silently.
        return Observation(
            current,
            old?.takeIf { now >= it.seen && now - it.seen <= OBSERVATION_AGE_MS },
            true,
        )
    }

    fun candidate(pkg: String, window: Int, owner: String?, now: Long): Offer? =
        offers[pkg to window]?.takeIf {
            it.owner == owner && now >= it.seen && now - it.seen <= CLICK_AGE_MS
        }

    /** Finds the unresolved current or retired offer a click at eventAt can
     * belong to; the event must be at most 2 s old and not after the offer
     * was retired. */
    fun clickCandidate(
        pkg: String,
        window: Int,
        token: Long,
        owner: String?,
        eventAt: Long,
        now: Long,
    ): Offer? {
        prune(owner, now)
        // A future event, or one more than 2 s old, never matches.
        if (now < eventAt || now - eventAt > 2_000L) return null
        return (offers.values + retired.values).firstOrNull { offer ->
            val retiredLong = retiredAt[offer.token]
            // A click at exactly the retire time still counts; only a strictly later event is
            // rejected.
            val eventAfterRetired = retiredLong?.let { eventAt > it } == true
            offer.token !in resolved &&
                offer.pkg == pkg && offer.window == window && offer.token == token &&
                offer.owner == owner &&
                    !eventAfterRetired &&
                    eventAt >= offer.firstSeen && eventAt <= offer.seen + CLICK_AGE_MS
        }
    }

    fun confirmationCandidate(pkg: String, window: Int, owner: String?, now: Long): Offer? {
        prune(owner, now)
        if (pkg in consumedConfirmation) return null
        // A recorded click for this package wins without the freshness filter. Pruning already
        // dropped clicks from another owner or older than their age limit.
        clicked?.offer?.takeIf { it.pkg == pkg }?.let { return it }
        return (offers.values + retired.values)
            .filter {
                it.token !in resolved &&
                    it.pkg == pkg && it.owner == owner &&
                    now >= it.seen && now - it.seen <= CLICK_AGE_MS
            }
            .distinctBy { it.token }
            .singleOrNull()
    }

    /**
     * Records a confirmed input choice for the still-current observed offer.
     * A replacement card in the same window does not inherit it.
     */
    internal fun confirmedInputChoice(
        observed: Offer, choice: String,
        event: OfferPendingClickR335.Ready, now: Long,
    ) {
        // Reference equality is deliberate. A replacement card in the same window is a new Offer
        // object, so a choice made on the earlier card is dropped here.
        if (offers[observed.pkg to observed.window] !== observed ||
            observed.owner != event.input.scope.owner ||
            observed.pkg != event.input.scope.pkg ||
            observed.window != event.input.scope.window ||
            now < event.eventAt || now - event.eventAt > 5_000L
        ) return
        if (choice == "rejected") finish(observed.token)
        else if (choice in setOf("accepted", "selected")) {
            clicked = Click(observed, now, choice, event.eventAt)
            assignmentScope(observed.pkg)
            // A new click invalidates any earlier idle proof, so that proof cannot bind another
            // card.
            uberIdleVerified = false; idleVerifiedAt = null
        }
    }

    fun choice(pkg: String, window: Int, token: Long, choice: String, owner: String?, now: Long, eventAt: Long = now) {
        if (choice == "rejected") {
            finish(token)
            return
        }
        if (choice !in setOf("accepted", "selected")) return
        clickCandidate(pkg, window, token, owner, eventAt, now)?.let {
            clicked = Click(it, now, choice, eventAt)
            assignmentScope(pkg)
            uberIdleVerified = false; idleVerifiedAt = null
        }
    }

    /**
     * Records a verified idle sample for Uber/99 unless it is not newer than
     * the latest strong assignment signal; other apps are always accepted.
     */
    fun idleObserved(pkg: String, owner: String?, now: Long, observedAt: Long = now): Boolean {
        prune(owner, now)
        // Zero, negative and future timestamps are refused.
        if (observedAt !in 1..now) return false
        // Other apps return true without touching assignment state.
        if (pkg !in setOf("com.ubercab.driver", "com.app99.driver")) return true
        assignmentScope(pkg)
        // An idle sample at or before the newest strong signal is stale and must not clear the
        // assignment.
        if (lastStrongAssignmentAt?.let { observedAt <= it } == true) return false
        // A click kept from the previous assignment belongs to that trip, so it is dropped once
        // idle is proven.
        if (uberAssigned) clicked = null
        uberAssigned = false; uberIdleVerified = true
        idleVerifiedAt = observedAt; unlinkedAssignmentAt = null
        return true
    }

    /**
     * Handles a strong assigned-trip signal for Uber/99 and returns the offer
     * it can be bound to, if one qualifies; otherwise marks the source as
     * assigned with an unlinked boundary.
     */
    fun assignedTripCandidate(
        pkg: String, owner: String?, now: Long, observedAt: Long = now,
    ): Offer? {
        if (pkg !in setOf("com.ubercab.driver", "com.app99.driver")) return null
        prune(owner, now)
        assignmentScope(pkg)
        if (observedAt !in 1..now) return null
        // A strong signal resets every absence timer.
        idleSince.clear()
        val strong = lastStrongAssignmentAt
        // Only the newest strong time is kept. With 5_000 stored, a signal at 4_000 leaves it at
        // 5_000.
        lastStrongAssignmentAt = maxOf(strong ?: observedAt, observedAt)
        // Refresh the acceptance window while no other unresolved card of this app is current.
        accepted[pkg]?.takeIf {
            it.offer.owner == owner &&
                offers.values.none { c ->
                    c.pkg == pkg && c.token != it.offer.token && c.token !in resolved
                }
        }?.let {
            it.verifiedAt = observedAt
        }
        // The consumed-offer fence is scoped to its app.
        if (pkg in consumedConfirmation) return null
        val recorded = clicked?.takeIf {
            it.offer.pkg == pkg && it.offer.owner == owner &&
                it.offer.token !in resolved
        }
        // Once assigned, only a click no later than the unlinked boundary can be bound.
        if (uberAssigned) {
            val unlinked = unlinkedAssignmentAt ?: return null
            // The boundary only moves earlier. With 10_000 stored, a signal at 9_000 lowers it to
            // 9_000.
            unlinkedAssignmentAt = minOf(unlinked, observedAt)
            // The boundary is non-null here because it was just assigned.
            return recorded?.takeIf { it.eventAt <= unlinkedAssignmentAt!! }?.offer
        }
        // A click recorded no later than this signal wins.
        recorded?.takeIf { it.eventAt <= observedAt }?.let { return it.offer }
        val observed = (offers.values + retired.values)
            .filter {
                it.token !in resolved &&
                    it.pkg == pkg && it.owner == owner &&
                    now >= it.seen && now - it.seen <= UBER_ASSIGNMENT_AGE_MS
            }
            .distinctBy { it.token }
        // After a verified idle, bind only a single offer first seen after the
        // idle sample, and only if none appeared after this signal.
        val idleAt = idleVerifiedAt
        val candidate = observed
            .takeIf {
                uberIdleVerified &&
                    recorded == null &&
                    it.none { offer -> offer.firstSeen > observedAt }
            }
            ?.filter { it.firstSeen > (idleAt ?: Long.MAX_VALUE) }?.singleOrNull()
        // An unbound signal marks the source assigned and sets the boundary that later clicks are
        // checked against.
        if (candidate == null) {
            uberAssigned = true
            uberIdleVerified = false; idleVerifiedAt = null
            unlinkedAssignmentAt = observedAt
        }
        return candidate
    }

    /** Marks the current source as assigned and accepts the offer with this token. */
    fun confirmAssigned(token: Long) {
        uberAssigned = true
        uberIdleVerified = false
        idleVerifiedAt = null
        unlinkedAssignmentAt = null
        confirmAccepted(token, lastStrongAssignmentAt ?: 0L)
    }

    /** Whether the current source has an assignment. */
    private var uberAssigned: Boolean
        get() = assignment.assigned
        set(value) { assignment.assigned = value }
    /** Whether an idle sample was verified for the current source. */
    private var uberIdleVerified: Boolean
        get() = assignment.idle
        set(value) { assignment.idle = value }
    /** Earliest time after which the idle proof may validate a visible card. */
    private var idleVerifiedAt: Long?
        get() = assignment.idleAt
        set(value) { assignment.idleAt = value }
    /** Time of the newest strong trip signal for this source. */
    private var lastStrongAssignmentAt: Long?
        get() = assignment.strongAt
        set(value) { assignment.strongAt = value }

    /** Boundary for binding a click to an assignment not yet linked to an offer.
     */
    private var unlinkedAssignmentAt: Long?
        get() = assignment.unlinkedAt
        set(value) { assignment.unlinkedAt = value }

    fun finish(token: Long) {
        resolved += token
        (offers.values + retired.values).firstOrNull { it.token == token }?.let {
            consumedConfirmation += it.pkg
        }
        if (clicked?.offer?.token == token) clicked = null
    }

    /** A terminal signal ends the current token after the stable no-card window. */
    fun ended(
        pkg: String,
        window: Int,
        owner: String?,
        now: Long,
        visibleWindows: Set<Int>,
        explicit: Boolean,
        observedAt: Long = now,
        commit: Boolean = true,
    ): List<Offer> {
        if (observedAt !in 1..now) return emptyList()
        val matches = offers.filter { (key, offer) ->
            offer.pkg == pkg && offer.owner == owner &&
                now >= offer.seen && now - offer.seen <= OBSERVATION_AGE_MS &&
                observedAt >= offer.seen && offer.window == window &&
                if (explicit) true
                else observedAt - idleSince.getOrPut(key) { observedAt } >= 900L
        }
        // With commit off, matches are returned but kept current. The absence timer may still have
        // been started above.
        if (commit) matches.values.forEach { endRecorded(it.token, now) }
        return matches.values.map { it }
    }

    fun endRecorded(token: Long, now: Long? = null) {
        offers.entries.firstOrNull { it.value.token == token }?.let {
            retired[token] = it.value
            // Without a time, retirement is dated at the last sighting.
            retiredAt[token] = now ?: it.value.seen
            offers.remove(it.key)
            idleSince.remove(it.key)
        }
        // An ended token also loses its pending cancellation window.
        accepted.entries.removeAll { it.value.offer.token == token }
    }

    /** Clears the absence timer for a window that is active again. */
    fun active(pkg: String, window: Int) {
        idleSince.remove(pkg to window)
    }

    /**
     * Resets absence timers; without a fresh card for this window, the idle
     * proof and unlinked boundary are dropped too.
     */
    fun captureInterrupted(pkg: String, window: Int, owner: String?, now: Long) {
        prune(owner, now)
        idleSince.clear()
        val scoped = (offers.values + retired.values).any {
            it.pkg == pkg && it.window == window && it.owner == owner &&
                now >= it.seen && now - it.seen <= UBER_ASSIGNMENT_AGE_MS
        }
        // Without a fresh card in this window, idle proof and the unlinked boundary cannot be
        // trusted after the gap.
        if (!scoped) {
            assignments[pkg]?.let {
                it.idle = false
                it.idleAt = null
                it.unlinkedAt = null
            }
        }
    }

    /**
     * Clears absence timers and idle proofs for every source, keeping the
     * assigned and strong-signal state.
     */
    fun suspendObservation() {
        idleSince.clear()
        // Assigned and strong-signal times stay, so stale idle samples remain rejected.
        assignments.values.forEach {
            it.idle = false
            it.idleAt = null
            it.unlinkedAt = null
        }
    }

    /** Drops recorded clicks, aliases and acceptances and suspends observation.
     */
    fun invalidateInteractionsR319() {
        clicked = null
        aliasClick = null
        accepted.clear()
        suspendObservation()
    }

    fun clear() {
        assignments.clear()
        assignment = Assignment()
        accepted.clear()
        aliasClick = null
        assignmentPackage = null
        offers.clear()
        retired.clear()
        retiredAt.clear()
        clicked = null
        resolved.clear()
        consumedConfirmation.clear()
        idleSince.clear()
        assignmentOwner = null
        uberAssigned = false
        uberIdleVerified = false
        idleVerifiedAt = null
        lastStrongAssignmentAt = null
        unlinkedAssignmentAt = null
    }

    private data class Assignment(
        var assigned: Boolean = false, var idle: Boolean = false,
        var idleAt: Long? = null, var strongAt: Long? = null,
        var unlinkedAt: Long? = null,
    )

    companion object {
        const val CLICK_AGE_MS = 8_500L
        const val OBSERVATION_AGE_MS = 120_000L
        const val UBER_ASSIGNMENT_AGE_MS = 30_000L
    }
}
