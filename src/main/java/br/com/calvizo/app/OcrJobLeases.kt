/*
 * Issues leases tagged with the current generation, at most two pending per generation, and
 * accepts a lease only while it is pending, current and younger than timeoutMs. sweep on a
 * timeout, or retire on request, seals the generation, and a new one starts once no
 * older-generation lease is pending. shutdown blocks everything permanently.
 */
package br.com.calvizo.app

/** Controla leases de jobs OCR por geração, com limite de concorrência e expiração por timeout. */
class OcrJobLeases(private val timeoutMs: Long = 12_000L) {
    data class Lease(val id: Long, val generation: Long, val startedAt: Long)
    data class Change(val retired: Boolean = false, val resumed: Boolean = false)

    private var nextId = 0L
    private val pending = linkedMapOf<Long, Lease>()
    var generation = 0L
        private set
    private var sealed = false
    private var closed = false

    val outstanding: Int get() = pending.size
    val blocked: Boolean get() = closed || sealed
    val canAcquire: Boolean
        get() = !blocked && pending.values.count { it.generation == generation } < 2

    fun acquire(now: Long): Lease? {
        if (!canAcquire) return null
        return Lease(++nextId, generation, now).also { pending[it.id] = it }
    }

    /**
     * Elapsed time must fall in [0, timeoutMs); with the default 12000, a lease started at 1000 is
     * accepted up to now = 12999.
     */
    fun accepts(lease: Lease, now: Long): Boolean =
        !blocked && lease.generation == generation && pending[lease.id] == lease &&
            now >= lease.startedAt && now - lease.startedAt < timeoutMs

    fun complete(lease: Lease) {
        if (pending[lease.id] == lease) pending.remove(lease.id)
    }

    fun sweep(now: Long): Change {
        if (closed) return Change()
        val expired = !sealed && pending.values.any {
            it.generation == generation && now >= it.startedAt && now - it.startedAt >= timeoutMs
        }
        if (expired) sealed = true
        return Change(expired, resumeIfSafe())
    }

    /** Sela a geração atual e retoma numa nova geração quando não restam leases de gerações anteriores. */
    fun retire(): Change {
        if (closed) return Change()
        val retired = !sealed
        sealed = true
        return Change(retired, resumeIfSafe())
    }

    private fun resumeIfSafe(): Boolean {
        // Leases of the sealed generation itself do not delay resuming; only earlier ones do. For
        // example, if generation 1 is sealed while a generation-0 lease is pending, this returns
        // false until that lease completes.
        if (!sealed || pending.values.any { it.generation < generation }) return false
        generation += 1
        sealed = false
        return true
    }

    fun shutdown() {
        closed = true
        sealed = true
    }
}
