/*
 * Holds the reader connection state for the whole process as an owner lease. bind sets an owner
 * and a heartbeat and marks the state connected; touch refreshes the heartbeat only for that
 * owner; unbind clears the lease only if the caller still holds it. Every write happens under
 * leaseLock, while SignalControlEvents.changed runs outside the lock and only when the connected
 * flag actually flips.
 */
package br.com.calvizo.app

/** Estado volátil compartilhado da conexão do leitor. */
internal object ReaderRuntime {
    private val leaseLock = Any()
    private var bindingOwner: Any? = null
    @Volatile private var connection = false
    @Volatile var heartbeat = 0L

    /**
     * Assigning connected directly also drops the owner, so the previous owner's later touch or
     * unbind fails.
     */
    var connected: Boolean
        get() = connection
        set(value) {
            val changed = synchronized(leaseLock) {
                bindingOwner = null
                val previous = connection
                connection = value
                previous != connection
            }
            if (changed) SignalControlEvents.changed()
        }
    fun bind(owner: Any, now: Long) {
        val changed = synchronized(leaseLock) {
            bindingOwner = owner
            heartbeat = now
            val previous = connection
            connection = true
            previous != connection
        }
        if (changed) SignalControlEvents.changed()
    }
    fun isBoundTo(owner: Any) = synchronized(leaseLock) { bindingOwner === owner && connection }
    fun touch(owner: Any, now: Long) = synchronized(leaseLock) {
        if (bindingOwner !== owner || !connection || now < heartbeat) false
        else { heartbeat = now; true }
    }
    fun unbind(owner: Any): Boolean {
        val changed = synchronized(leaseLock) {
            if (bindingOwner !== owner) return false
            bindingOwner = null
            heartbeat = 0L
            val previous = connection
            connection = false
            previous
        }
        if (changed) SignalControlEvents.changed()
        return true
    }
    val bound: Boolean get() = connected
    /**
     * With heartbeat 10,000, it is available at now 14,999 but not at 15,000 or at 9,999.
     */
    fun available(now: Long) = connected && heartbeat > 0 && now >= heartbeat && now - heartbeat < 5_000L
}
