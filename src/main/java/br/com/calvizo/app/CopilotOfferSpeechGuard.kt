/*
 * Decides whether an offer may be spoken. prepare issues a lease unless the identity's instance is
 * at or below the high-water mark stored for its scope, and accepted or seed raises that mark.
 * valid re-checks a lease against each new observation and advances its lastSeen, while remaining
 * reports the time left before expiry. All calls share spokenThrough, which is keyed by owner,
 * provider, automatic and incomplete.
 */
package br.com.calvizo.app

/**
 * Decides whether an offer identity may still be spoken and remembers
 * which instances have already been accepted.
 */
internal class CopilotOfferSpeechGuard {
    data class Identity(
        val owner: String?,
        val provider: String?,
        val token: Long,
        val automatic: Boolean,
        val incomplete: Boolean = false,
        val parentToken: Long = token,
    )

    class Lease internal constructor(
        val identity: Identity,
        var lastSeen: Long,
    )

    data class Observation(
        val owner: String?,
        val automatic: Boolean,
        val provider: String?,
        val selected: String?,
        val token: Long,
        val seenAt: Long,
        val incompleteAt: Long,
        val blocked: Boolean,
        val endedToken: Long,
        val ready: Boolean,
        val enabled: Boolean,
        val dismissedThrough: Long,
        val now: Long,
    )

    private data class Scope(
        val owner: String?,
        val provider: String?,
        val automatic: Boolean,
        val incomplete: Boolean,
    )

    // A complete observation supersedes its incomplete pair.
    private val spokenThrough = mutableMapOf<Scope, Long>()

    private fun scope(id: Identity) =
        Scope(id.owner, id.provider, id.automatic, id.incomplete)

    /**
     * Incomplete identities are ranked by their parentToken, so every incomplete sighting of one
     * parent counts as the same instance.
     */
    private fun instance(id: Identity) =
        if (id.incomplete) id.parentToken else id.token

    /** Returns a lease unless this instance was already accepted in its scope. */
    fun prepare(id: Identity, seen: Long): Lease? {
        // Tokens of zero or less never get a lease.
        if (id.token <= 0L) return null
        // For example, with a stored mark of 7, instances 5 and 7 are refused and 8 passes.
        val dominated = spokenThrough[scope(id)]?.let { instance(id) <= it } == true
        return if (dominated) null else Lease(id, seen)
    }

    /** Records the lease's instance as spoken. */
    fun accepted(lease: Lease) {
        val id = lease.identity
        val scope = scope(id)
        spokenThrough[scope] = maxOf(
            spokenThrough[scope] ?: Long.MIN_VALUE,
            instance(id),
        )
        // A complete acceptance also raises the incomplete scope to its parentToken, so a later
        // incomplete sighting of the same parent is refused.
        if (!id.incomplete) {
            val incomplete = scope(id.copy(incomplete = true))
            spokenThrough[incomplete] = maxOf(
                spokenThrough[incomplete] ?: Long.MIN_VALUE,
                id.parentToken,
            )
        }
    }

    fun seed(id: Identity) {
        // The lease is created with lastSeen 0 and only serves to record the mark.
        if (id.token > 0L) accepted(Lease(id, 0L))
    }

    fun valid(lease: Lease, o: Observation): Boolean {
        val id = lease.identity
        if (!o.enabled || o.owner != id.owner || o.automatic != id.automatic ||
            o.token != id.parentToken || o.dismissedThrough >= id.token) {
            return false
        }
        // Automatic identities also need a ready, selected provider from the supported set.
        if (id.automatic && (
                !o.ready ||
                    o.selected == null ||
                    o.provider != id.provider ||
                    o.selected != id.provider ||
                    id.provider !in setOf(
                        "com.ubercab.driver",
                        "com.app99.driver",
                    ) ||
                    (o.endedToken > 0L && o.endedToken == id.parentToken) ||
                    (
                        o.blocked &&
                            (!id.incomplete || o.incompleteAt <= 0L)
                        )
            )
        ) return false

        val observed = if (id.incomplete) o.incompleteAt else o.seenAt
        // A sighting time later than now rejects the lease, and a zero time leaves lastSeen
        // unchanged.
        if (observed > o.now) return false
        if (observed > 0L) lease.lastSeen = maxOf(lease.lastSeen, observed)

        // For example, an automatic lease with lastSeen 10000 is still valid at now 13999 and
        // expires at 14000.
        val ttl = if (id.automatic) 4_000L else 600_000L
        return lease.lastSeen > 0L &&
            o.now >= lease.lastSeen &&
            o.now - lease.lastSeen < ttl
    }

    fun remaining(lease: Lease, now: Long): Long {
        val ttl = if (lease.identity.automatic) 4_000L else 600_000L
        // For example, an automatic lease with lastSeen 1000 at now 3000 gives 2000, and any
        // expired lease yields 1.
        return (ttl - (now - lease.lastSeen)).coerceAtLeast(1L)
    }
}
