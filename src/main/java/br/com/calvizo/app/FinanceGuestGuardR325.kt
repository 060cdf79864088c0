package br.com.calvizo.app

/**
 * Guards a guest's finance save: the guard is valid only while guest access is still eligible, no
 * session is stored and the local session marker captured now is unchanged. Any check that throws
 * counts as failed.
 */
internal object FinanceGuestGuardR325 {
    fun capture(accessEligible: () -> Boolean, sessionAbsent: () -> Boolean, localMarker: () -> (() -> Boolean)): () -> Boolean {
        fun safe(check: () -> Boolean) = runCatching(check).getOrDefault(false)
        val marker = runCatching(localMarker).getOrNull() ?: return { false }
        if (!safe(accessEligible) || !safe(sessionAbsent) || !safe(marker)) return { false }
        return { safe(accessEligible) && safe(sessionAbsent) && safe(marker) }
    }
}
