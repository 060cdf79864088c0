package br.com.calvizo.app

/** Pequenas decisões para reconexão do leitor. */
internal object ReaderReconnectRules {
    /** Espera antes de agir sobre uma desconexão. */
    const val graceMillis = 3_000L
    /** Espera maior quando a acessibilidade já está ativada. */
    const val authorizedGraceMillis = 12_000L

    /**
     * The wait is 12 s when accessibility is enabled and 3 s otherwise.
     */
    fun graceFor(state: StartControlState) = if (state.accessibilityEnabled) authorizedGraceMillis else graceMillis

    enum class Action { NONE, AUTHORIZE, RECONNECT }

    /**
     * Any unmet precondition, or a reader that is already available, means nothing to do.
     */
    fun afterGrace(state: StartControlState): Action {
        if (!state.requested || state.blocked || !state.readingConsent || !state.ocrConsent ||
            !state.overlayAllowed || state.readerAvailable) return Action.NONE
        return if (!state.accessibilityEnabled) Action.AUTHORIZE else Action.RECONNECT
    }

    /**
     * Prompts at most once per disconnection, and only when an action is pending.
     */
    fun shouldPrompt(state: StartControlState, reportedForCurrentDisconnection: Boolean) =
        !reportedForCurrentDisconnection && afterGrace(state) != Action.NONE
}
