/*
 * Dispatches back events to registered handlers, newest first.
 */
package br.com.calvizo.app

class NativeBackRegistry {
    private val entries = mutableListOf<Entry>()

    fun register(handler: () -> Boolean): () -> Unit {
        val entry = Entry(handler)
        entries.add(entry)
        return { entries.remove(entry) }
    }

    /**
     * Iterates a snapshot so handlers can unregister during dispatch, and stops at the first one
     * that returns true.
     */
    fun consume() = entries.toList().asReversed().any { it.handler() }

    private class Entry(val handler: () -> Boolean)
}
