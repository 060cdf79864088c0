/*
 * Serializes and throttles access refreshes: request grants at most one fetch at a time, and
 * complete, called after each granted fetch, says whether to apply the response or fetch again.
 * Both synchronize on shared owner, in-flight and pending state.
 */
package br.com.calvizo.app

/**
 * Evita consulta simultânea para o mesmo usuário. Uma atualização forçada
 * enfileirada aguarda o término da anterior.
 */
internal class AccessRefreshCoordinator(
    private val intervalMillis: Long = 30_000L,
) {
    private var owner: String? = null
    private var inFlight: String? = null
    private var pendingOwner: String? = null
    private var nextRefresh: Long = 0L

    @Synchronized
    fun request(user: String?, now: Long, force: Boolean = false): Boolean {
        if (user != owner) {
            owner = user
            nextRefresh = 0L
            // A user switch during a fetch queues the new user, so complete triggers a refetch.
            pendingOwner = if (inFlight != null) user else null
        }
        if (user == null) {
            pendingOwner = null
            return false
        }
        if (inFlight != null) {
            if (force) pendingOwner = user
            return false
        }
        // Without force this throttles: with a 30000 ms interval, a grant at 1000 blocks until
        // 31000.
        if (!force && now < nextRefresh) return false
        inFlight = user
        pendingOwner = null
        nextRefresh = now + intervalMillis
        return true
    }

    @Synchronized
    fun complete(requestOwner: String, currentUser: String?): Completion {
        if (inFlight != requestOwner) return Completion(false, false)
        inFlight = null
        if (currentUser != owner) {
            owner = currentUser
            nextRefresh = 0L
            pendingOwner = currentUser
        }
        // When a refresh is pending, the current response is discarded as stale.
        val again = currentUser != null && pendingOwner == currentUser
        pendingOwner = null
        if (again) nextRefresh = 0L
        return Completion(
            acceptResponse = requestOwner == currentUser && !again,
            refreshAgain = again,
        )
    }

    internal data class Completion(
        val acceptResponse: Boolean,
        val refreshAgain: Boolean,
    )
}
