/*
 * Decides on each tick whether a pending trip-completion message takes priority over the periodic
 * phrase. It returns true only when no completion is pending and periodicDue is set; in every
 * other case it either discards, waits on or speaks the completion itself and returns false.
 */
package br.com.calvizo.app

internal object TripReminderDispatchR372 {
    fun allowPeriodic(
        owner: String?,
        periodicDue: Boolean,
        elapsed: () -> Long,
        ready: Boolean,
        backgroundAllowed: Boolean,
        valid: () -> Boolean,
        stop: () -> Unit,
        submit: (valid: () -> Boolean, body: () -> String?) -> Boolean,
        completionBody: () -> String?
    ): Boolean {
        if (!valid()) {
            TripLifecycleRuntimeR346.discardCompletion(owner)
            stop()
            return false
        }
        val completion = TripLifecycleRuntimeR346.completion(owner, elapsed())
        if (completion == null) return periodicDue
        if (completion.consumed) return false
        if (!backgroundAllowed) {
            TripLifecycleRuntimeR346.discardCompletion(owner)
            stop()
            return false
        }
        if (!ready) return false
        // The claim is rechecked when speech runs, so a completion that stops being valid is not
        // spoken.
        val claim = TripLifecycleRuntimeR346.takeCompletion(owner, elapsed()) ?: return false
        stop()
        submit(
            { valid() && TripLifecycleRuntimeR346.completionValid(owner, claim, elapsed()) },
            completionBody
        )
        return false
    }
}
