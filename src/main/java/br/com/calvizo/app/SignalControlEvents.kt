/*
 * Keeps a process-wide set of callbacks: observe adds one and returns its remover, and changed
 * runs each, ignoring exceptions.
 */
package br.com.calvizo.app

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Process-local signal change events.
 */
object SignalControlEvents {
    private val observers = CopyOnWriteArraySet<() -> Unit>()

    fun observe(observer: () -> Unit): () -> Unit {
        observers.add(observer)
        return { observers.remove(observer) }
    }

    fun changed() {
        observers.forEach { runCatching { it() } }
    }
}
