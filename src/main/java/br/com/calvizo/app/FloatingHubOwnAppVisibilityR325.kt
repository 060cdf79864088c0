/*
 * Wraps the presence tracker as a process-wide main-thread singleton. Listeners run only when
 * visibility flips, and observe returns a closure that unsubscribes.
 */
package br.com.calvizo.app

import android.os.Looper

internal object FloatingHubOwnAppVisibilityR325 {
    private val presence = FloatingHubOwnAppPresenceR325()
    private val listeners = LinkedHashSet<() -> Unit>()

    /**
     * Throws IllegalStateException when called off the main thread; changed relies on its callers
     * having passed this check.
     */
    private fun main() { check(Looper.myLooper() == Looper.getMainLooper()) }

    val visible: Boolean get() { main(); return presence.visible }

    fun started(token: Any) {
        main()
        if (presence.start(token)) changed()
    }

    fun stopped(token: Any) {
        main()
        if (presence.stop(token)) changed()
    }

    private fun changed() {
        // Iterates a copy, so a listener may unsubscribe itself during notification.
        listeners.toList().forEach { it() }
    }

    fun observe(listener: () -> Unit): () -> Unit {
        main()
        listeners.add(listener)
        return {
            main()
            listeners.remove(listener)
        }
    }
}
