package br.com.calvizo.app

/**
 * Speech priority gate. A request of equal or higher priority takes over
 * and stops the current owner.
 */
class CopilotSpeechGate {
    private data class Lease(
        val id: String,
        val priority: CopilotSpeechPriority,
        val stop: () -> Unit
    )

    private var current: Lease? = null

    /**
     * Automatic requests map to OFFER, others to PREVIEW.
     */
    fun begin(id: String, automatic: Boolean, stop: () -> Unit): Boolean =
        begin(
            id,
            if (automatic) CopilotSpeechPriority.OFFER else CopilotSpeechPriority.PREVIEW,
            stop
        )

    fun begin(id: String, priority: CopilotSpeechPriority, stop: () -> Unit): Boolean {
        val previous: Lease?
        synchronized(this) {
            if (!canBegin(priority)) return false
            previous = current
            current = Lease(id, priority, stop)
        }
        // The old owner is stopped after the lock is released, so its callback runs without
        // holding the gate's monitor.
        previous?.stop?.invoke()
        return true
    }

    @Synchronized
    fun finish(id: String) {
        // A late finish from a replaced owner leaves the newer lease in place.
        if (current?.id == id) current = null
    }

    @Synchronized
    fun owns(id: String): Boolean = current?.id == id

    @Synchronized
    fun canBegin(priority: CopilotSpeechPriority): Boolean {
        val current = current
        return current == null || priority.rank >= current.priority.rank
    }

    /** True when no lease is held. */
    @Synchronized
    fun idle(): Boolean = current == null

    /** True when a trip-priority request could begin. */
    @Synchronized
    fun allowsBackground(): Boolean = canBegin(CopilotSpeechPriority.TRIP)
}
