/*
 * Loads, saves and clears a single stored session string.
 */
package br.com.calvizo.app

interface SessionStore {
    fun load(): String?
    fun save(value: String)
    fun clear()
}
