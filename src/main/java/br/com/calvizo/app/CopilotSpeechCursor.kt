package br.com.calvizo.app

/**
 * Tracks how far a text handed to TTS has been spoken, so a restart
 * continues from the last reported range.
 */
class CopilotSpeechCursor(private val text: String) {
    private var utterance: String? = null
    private var base = 0
    private var absoluteCheckpoint = 0
    private var audibleStarted = false
    private var rangeReported = false

    /** Start (or restart) a suffix and return the exact text to speak. */
    fun remaining(id: String): String {
        // Leading whitespace is skipped so a restart does not begin with blanks; past the end the
        // suffix is empty.
        while (absoluteCheckpoint < text.length && text[absoluteCheckpoint].isWhitespace()) {
            absoluteCheckpoint++
        }
        utterance = id
        base = absoluteCheckpoint
        audibleStarted = false
        rangeReported = false
        return text.substring(base)
    }

    fun started(id: String?) {
        if (id != null && id == utterance) audibleStarted = true
    }

    /**
     * A range is accepted only for the current utterance and only when it
     * maps to a non-empty span inside the spoken suffix.
     */
    fun range(id: String?, start: Int, end: Int) {
        // Offsets are relative to the spoken suffix, hence the bound of text.length - base.
        if (
            id == null ||
            id != utterance ||
            start < 0 ||
            end <= start ||
            end > text.length - base
        ) {
            return
        }
        audibleStarted = true
        rangeReported = true
        // The range start is used, so a restart repeats the word in progress. Example: base 10,
        // start 4 gives checkpoint 14. It never moves backward.
        absoluteCheckpoint = maxOf(absoluteCheckpoint, base + start)
    }

    /** Resumable unless audible speech started without any reported range. */
    fun canResume(): Boolean =
        !audibleStarted || rangeReported
}
