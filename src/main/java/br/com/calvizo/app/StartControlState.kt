/*
 * Turns consent, permission and runtime flags into the switch's on state, button command, label
 * and hint text. fromRuntime builds it from caller flags plus live reader and panel status.
 */
package br.com.calvizo.app

/**
 * Pure master-switch semantics. START is only actually on when requests,
 * consents, Overlay/Accessibility grants and their live bindings are in sync.
 */
data class StartControlState(
    val requested: Boolean,
    val readingConsent: Boolean,
    val ocrConsent: Boolean,
    val overlayAllowed: Boolean,
    val accessibilityEnabled: Boolean,
    val readerAvailable: Boolean,
    val panelRunning: Boolean,
    val blocked: Boolean,
) {
    /**
     * Only the four grants count here, so setup can be complete while on is still false.
     */
    val setupRequired: Boolean
        get() = !readingConsent || !ocrConsent || !overlayAllowed || !accessibilityEnabled

    /**
     * Every flag must hold. Command and label follow from this, so a stopped panel alone shows OFF
     * and offers START.
     */
    val on: Boolean
        get() = requested &&
            readingConsent &&
            ocrConsent &&
            overlayAllowed &&
            accessibilityEnabled &&
            readerAvailable &&
            panelRunning &&
            !blocked

    val command: Command
        get() = if (on) Command.PAUSE else Command.START

    val label: String
        get() = if (on) "ON" else "OFF"

    val instruction: String
        get() = when {
            blocked -> "Acesso bloqueado · consulte sua conta."
            !requested -> "Toque para iniciar a leitura."
            !readingConsent || !ocrConsent ->
                "Autorize a leitura para iniciar."
            !overlayAllowed -> "Autorize a sobreposição no Android."
            !accessibilityEnabled -> "Ative a leitura nas permissões do Android."
            !readerAvailable -> "Leitor desconectado · confira as permissões."
            !panelRunning -> "Painel parado · toque para reativar."
            else -> "Leitura ativa · toque para parar."
        }

    enum class Command { START, PAUSE }

    companion object {
        /**
         * now is ignored. The result is a snapshot and must be rebuilt to see later runtime
         * changes.
         */
        fun fromRuntime(
            requested: Boolean,
            readingConsent: Boolean,
            ocrConsent: Boolean,
            overlayAllowed: Boolean,
            accessibilityEnabled: Boolean,
            blocked: Boolean,
            @Suppress("UNUSED_PARAMETER") now: Long,
        ): StartControlState = StartControlState(
            requested = requested,
            readingConsent = readingConsent,
            ocrConsent = ocrConsent,
            overlayAllowed = overlayAllowed,
            accessibilityEnabled = accessibilityEnabled,
            // Reader and panel availability come from the live runtime bindings.
            readerAvailable = ReaderRuntime.bound,
            panelRunning = OverlayRuntime.running,
            blocked = blocked,
        )
    }
}
