/*
 * Combines the enablement signals. Any positive signal gives ENABLED, DISABLED needs both lookups
 * to return false, and a lookup that throws or returns null leaves the state UNKNOWN.
 */
package br.com.calvizo.app

internal object ReaderAuthorizationRules {
    enum class State { ENABLED, DISABLED, UNKNOWN }

    fun observe(
        bound: Boolean,
        manager: () -> Boolean?,
        secureSetting: () -> Boolean,
    ): State {
        if (bound) return State.ENABLED
        val managerEnabled = runCatching(manager).getOrNull()
        if (managerEnabled == true) return State.ENABLED
        val legacyEnabled = runCatching(secureSetting).getOrNull()
        if (legacyEnabled == true) return State.ENABLED
        return if (managerEnabled == false && legacyEnabled == false) State.DISABLED
        else State.UNKNOWN
    }
}
