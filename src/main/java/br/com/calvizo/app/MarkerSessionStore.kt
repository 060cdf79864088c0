/*
 * A read-only session store that serves a supplied marker value and throws on any save or clear.
 */
package br.com.calvizo.app

internal class MarkerSessionStore(
    private val readMarker: () -> String?,
) : SessionStore {
    override fun load(): String? = readMarker()

    override fun save(value: String) {
        error("Read-only session revision")
    }

    override fun clear() {
        error("Read-only session revision")
    }
}
