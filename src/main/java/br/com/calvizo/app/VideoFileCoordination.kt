/*
 * Keeps one lock object and one set of names being published for each owner. State is keyed by the
 * normalized UUID string, so differently cased owner strings share the same state.
 */
package br.com.calvizo.app

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object VideoFileCoordination {
    private class State {
        val publishing = ConcurrentHashMap.newKeySet<String>()
    }
    private val states = ConcurrentHashMap<String, State>()

    private fun state(owner: String) = states.getOrPut(UUID.fromString(owner).toString()) { State() }

    fun <T> locked(owner: String, action: () -> T): T = synchronized(state(owner)) { action() }

    /**
     * Until release is called, delete reports PUBLISHING for this name.
     */
    fun protect(owner: String, name: String) {
        require(TripCameraRules.recordingName(name))
        state(owner).publishing.add(name)
    }

    fun release(owner: String, name: String) {
        state(owner).publishing.remove(name)
    }

    fun publishing(owner: String, name: String) = state(owner).publishing.contains(name)
}
