/*
 * Decides how the floating hub appears for the signed-in account and the recording state, and
 * which shortcut actions that display mode permits. `mode` produces the `Mode`, and
 * `mayStartFromActivity` and `actionAllowed` only read it, so callers compute the mode first.
 */
package br.com.calvizo.app

object FloatingHubAccessPolicy {
    enum class Mode { HIDDEN, NORMAL, STOP_ONLY }

    fun mode(
        access: AccessPolicy,
        now: Long,
        currentSessionMatches: Boolean,
        recording: Boolean,
        recordingActive: Boolean,
        recordingOwner: String?,
    ): Mode {
        // A null or blank user id hides the hub before any other check runs.
        val owner = access.userId?.takeIf(String::isNotBlank) ?: return Mode.HIDDEN
        if (!currentSessionMatches) return Mode.HIDDEN
        // A recording by another account hides the hub.
        if ((recording || recordingActive) && recordingOwner != owner) return Mode.HIDDEN
        // Access counts only while `checkedAt <= now < validUntil`. For example, with `checkedAt`
        // 100 and `validUntil` 200, `now` = 200 is outside that range, so the hub shows STOP_ONLY
        // if this account is recording and is HIDDEN otherwise.
        return if (!access.blocked && now >= access.checkedAt && now < access.validUntil) Mode.NORMAL
        else if (recording && recordingOwner == owner) Mode.STOP_ONLY else Mode.HIDDEN
    }

    fun mayStartFromActivity(
        mode: Mode,
        enabled: Boolean,
        resumed: Boolean,
        finishing: Boolean,
        destroyed: Boolean,
        overlayAllowed: Boolean,
    ): Boolean =
        mode != Mode.HIDDEN && enabled && resumed && !finishing && !destroyed && overlayAllowed

    fun actionAllowed(
        mode: Mode,
        action: FloatingBrandShortcutRules.Action,
        recording: Boolean,
    ): Boolean = when (action) {
        FloatingBrandShortcutRules.Action.OPEN_APP -> mode != Mode.HIDDEN
        FloatingBrandShortcutRules.Action.STOP_AND_SAVE_VIDEO -> recording && mode != Mode.HIDDEN
        // Starting a recording needs NORMAL mode and no recording in progress. The `else` branch
        // makes every other action require NORMAL as well.
        FloatingBrandShortcutRules.Action.RECORD_VIDEO -> mode == Mode.NORMAL && !recording
        else -> mode == Mode.NORMAL
    }
}
