/*
 * Holds the timing rules for confirming an OCR candidate with a second frame. holdDeadline fixes
 * one expiry per candidate. eligible checks that the timestamps are ordered, that the captures are
 * at least 140 ms apart, and that both are inside the 3-second window.
 */
package br.com.calvizo.app

object OcrFrameConfirmation {
    const val CANDIDATE_TTL_MS = 3_000L

    fun holdDeadline(existing: Long, completedAt: Long): Long =
        if (existing > 0L) {
            existing
        } else {
            // Clamping stops the sum from overflowing and treats a negative time as zero.
            completedAt.coerceIn(0L, Long.MAX_VALUE - CANDIDATE_TTL_MS) + CANDIDATE_TTL_MS
        }

    fun eligible(
        firstCapturedAt: Long,
        firstCompletedAt: Long,
        secondCapturedAt: Long,
        now: Long
    ): Boolean {
        if (
            firstCapturedAt < 0L || firstCompletedAt < 0L ||
            secondCapturedAt < 0L || now < 0L
        ) {
            return false
        }
        if (
            firstCompletedAt < firstCapturedAt ||
            secondCapturedAt < firstCompletedAt ||
            now < secondCapturedAt
        ) {
            return false
        }
        val captureSpan = secondCapturedAt - firstCapturedAt
        if (captureSpan < 140L) return false
        if (secondCapturedAt - firstCompletedAt > CANDIDATE_TTL_MS) return false
        return now - secondCapturedAt < CANDIDATE_TTL_MS
    }
}
