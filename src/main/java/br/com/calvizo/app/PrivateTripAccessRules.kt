package br.com.calvizo.app

/** Mutually exclusive access states for the private-trip surface. A block
 *  takes priority over the session; a missing owner keeps the surface loading. */
object PrivateTripAccessRules {
    fun resolve(
        session: PrivateTripSession,
        owner: String?,
        blocked: Boolean
    ): PrivateTripAccess = when {
        // Checked first, so a block hides every session state.
        blocked -> PrivateTripAccess.BLOCKED
        session == PrivateTripSession.CHECKING -> PrivateTripAccess.LOADING
        session == PrivateTripSession.EXPIRED -> PrivateTripAccess.EXPIRED
        session == PrivateTripSession.RETRY -> PrivateTripAccess.RETRY
        session == PrivateTripSession.GUEST -> PrivateTripAccess.GUEST
        // Reached only for sessions not listed above, so guest, expired and retry never wait on an
        // owner.
        owner.isNullOrBlank() -> PrivateTripAccess.LOADING
        else -> PrivateTripAccess.READY
    }
}
