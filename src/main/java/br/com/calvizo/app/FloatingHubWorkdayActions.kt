/*
 * Pauses the owner account's open workday from the menu, returning true only when the saved record
 * confirms the pause. Ownership is rechecked before reading, before pausing and after saving, and
 * any thrown failure returns false.
 */
package br.com.calvizo.app

class FloatingHubWorkdayActions(
    private val owner: () -> String?,
    private val ownerCurrent: (String) -> Boolean,
    private val current: (String) -> WorkdayRecord,
    private val pause: (String, WorkdayRecord, Long) -> WorkdayRecord,
    private val now: () -> Long,
    private val paused: () -> Unit
) {
    fun pauseFromMenu(): Boolean {
        val accountId = owner()?.takeUnless { it.isBlank() } ?: return false
        // Exceptions from either owner check count as not owned.
        fun owned() = runCatching { owner() == accountId && ownerCurrent(accountId) }.getOrDefault(false)
        if (!owned()) return false
        val expected = runCatching { current(accountId) }.getOrNull() ?: return false
        if (!expected.hasOpenOperation || expected.paused || !owned()) return false
        val saved = runCatching { pause(accountId, expected, now()) }.getOrNull() ?: return false
        if (!saved.paused || !saved.hasOpenOperation || !owned()) return false
        paused()
        return true
    }
}
