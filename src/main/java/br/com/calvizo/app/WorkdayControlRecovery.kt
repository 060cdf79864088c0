/*
 * Turns an ownership check plus a journal read into a close or recovery decision. Both close and
 * recover go through journal, which checks ownership before and after the read and folds any read
 * or validation error into an account or journal failure. close only asks whether an operation is
 * open, while recover weighs the start-control flags against the open row and today's row.
 */
package br.com.calvizo.app

object WorkdayControlRecovery {
    enum class Recovery { NONE, WAIT_ACCOUNT, READ_ERROR, SHOW_START, SHOW_PREVIOUS_CLOSE, SHOW_RESUME, RESUME_READER }
    enum class Close { WAIT_ACCOUNT, READ_ERROR, SHOW_CLOSE, STOP }
    private enum class Failure { ACCOUNT, JOURNAL }
    private data class Journal(val rows: List<WorkdayRecord> = emptyList(), val failure: Failure? = null)

    private fun journal(
        ownerCurrent: () -> Boolean,
        read: () -> List<WorkdayRecord>
    ): Journal {
        if (!ownerCurrent()) return Journal(failure = Failure.ACCOUNT)
        /**
         * Read errors, repeated days, invalid rows or more than one open operation all end as a
         * journal failure, not an exception.
         */
        val loaded = runCatching {
            read().also { rows ->
                require(rows.map { it.day }.distinct().size == rows.size)
                require(rows.all(WorkdayRules::valid) && rows.count { it.hasOpenOperation } <= 1)
            }
        }
        // The account may have changed while the journal was being read.
        if (!ownerCurrent()) return Journal(failure = Failure.ACCOUNT)
        return loaded.getOrNull()?.let { Journal(rows = it) } ?: Journal(failure = Failure.JOURNAL)
    }

    fun close(ownerCurrent: () -> Boolean, read: () -> List<WorkdayRecord>): Close {
        val current = journal(ownerCurrent, read)
        return when (current.failure) {
            null -> if (current.rows.any { it.hasOpenOperation }) Close.SHOW_CLOSE else Close.STOP
            Failure.ACCOUNT -> Close.WAIT_ACCOUNT
            Failure.JOURNAL -> Close.READ_ERROR
        }
    }

    fun recover(
        state: StartControlState,
        today: String,
        closeRequested: Boolean,
        dialogOpen: Boolean,
        ownerCurrent: () -> Boolean,
        read: () -> List<WorkdayRecord>,
        resumePromptAllowed: Boolean = true
    ): Recovery {
        // In these cases the journal is not read at all.
        if (closeRequested || dialogOpen) return Recovery.NONE
        // A running panel that was not requested is left alone.
        if (state.panelRunning && !state.requested) return Recovery.NONE

        val current = journal(ownerCurrent, read)
        return when (current.failure) {
            null -> {
                // Both pick a unique row or null; journal already forbids repeated days and
                // several open rows.
                val open = current.rows.singleOrNull { it.hasOpenOperation }
                val todayRow = current.rows.singleOrNull { it.day == today }
                val canSelfRepair = state.requested &&
                    !state.blocked &&
                    state.readingConsent &&
                    state.ocrConsent &&
                    state.overlayAllowed &&
                    state.accessibilityEnabled
                // Order matters: a paused open operation wins even over a running panel. With
                // every self-repair flag set, an open operation restarts a stopped reader before a
                // day needing opening shows start; without them, an open operation only prompts to
                // resume.
                when {
                    open?.paused == true ->
                        if (resumePromptAllowed) Recovery.SHOW_RESUME else Recovery.NONE
                    canSelfRepair && open != null ->
                        if (state.panelRunning) Recovery.NONE else Recovery.RESUME_READER
                    canSelfRepair && WorkdayRules.needsOpening(todayRow) -> Recovery.SHOW_START
                    state.panelRunning -> Recovery.NONE
                    canSelfRepair -> Recovery.RESUME_READER
                    open != null && resumePromptAllowed -> Recovery.SHOW_RESUME
                    else -> Recovery.NONE
                }
            }
            Failure.ACCOUNT -> Recovery.WAIT_ACCOUNT
            Failure.JOURNAL -> Recovery.READ_ERROR
        }
    }
}
