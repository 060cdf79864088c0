/*
 * Tracks whether any started token remains, reporting only the calls that flip overall visibility.
 */
package br.com.calvizo.app

import java.util.Collections
import java.util.IdentityHashMap

internal class FloatingHubOwnAppPresenceR325 {
    /**
     * Identity-based, so two equal but distinct tokens count separately; repeating start or stop
     * with one token changes nothing.
     */
    private val started = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())

    val visible: Boolean get() = started.isNotEmpty()

    fun start(token: Any): Boolean {
        val previous = visible
        started.add(token)
        return previous != visible
    }

    fun stop(token: Any): Boolean {
        val previous = visible
        started.remove(token)
        return previous != visible
    }
}
