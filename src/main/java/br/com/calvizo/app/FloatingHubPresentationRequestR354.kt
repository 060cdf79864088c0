package br.com.calvizo.app

/**
 * A popup request stays pending while it is requested, not closed, and either
 * the window was accepted or the own app is visible, and the authorization
 * check passes. A failing authorization check counts as not authorized.
 */
internal object FloatingHubPresentationRequestR354 {
    /**
     * Short-circuiting means authorized runs only after every other condition holds. Any exception
     * it throws yields false.
     */
    fun keepsPendingRequest(
        requested: Boolean,
        closed: Boolean,
        windowAccepted: Boolean,
        ownAppVisible: Boolean,
        authorized: () -> Boolean
    ): Boolean = requested &&
        !closed &&
        (windowAccepted || ownAppVisible) &&
        runCatching { authorized() }.getOrDefault(false)
}
