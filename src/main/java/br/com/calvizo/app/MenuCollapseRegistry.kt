/*
 * Holds close callbacks so that every registered menu can be shut in one call, and each
 * registration returns its own remover.
 */
package br.com.calvizo.app

class MenuCollapseRegistry {
    private val entries = mutableListOf<Entry>()

    fun register(close: () -> Unit): () -> Unit {
        // A fresh wrapper per call means the remover drops only this registration, even when the
        // same lambda is registered twice.
        val entry = Entry(close)
        entries.add(entry)
        return { entries.remove(entry) }
    }

    fun collapseAll() {
        // Iterating a copy lets callbacks unregister during collapse without disturbing the loop.
        entries.toList().forEach { it.close() }
    }

    private class Entry(val close: () -> Unit)
}
