/*
 * Counts render failures and sets a backoff deadline; failed returns the delay, remaining gives
 * the time left, and reset clears both.
 */
package br.com.calvizo.app

class OverlayRenderRetry {
    var failures = 0
        private set
    private var nextAttemptAt = 0L

    fun remaining(now: Long): Long = (nextAttemptAt - now).coerceAtLeast(0L)

    fun failed(now: Long): Long {
        failures = (failures + 1).coerceAtMost(1000)
        // On a third failure at now=10_000 the wait is 3_000, so remaining(12_000) returns 1_000.
        val delay =
            when (failures) {
                1 -> 250L
                2 -> 1_000L
                3 -> 3_000L
                else -> 30_000L
            }
        nextAttemptAt = now + delay
        return delay
    }

    fun reset() {
        failures = 0
        nextAttemptAt = 0L
    }
}
