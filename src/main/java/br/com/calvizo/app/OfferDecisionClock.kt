/*
 * Converts an event's elapsed time to epoch by subtracting its age from receivedEpoch: event 5000,
 * received 5300, epoch 10000 gives 9700.
 */
package br.com.calvizo.app

object OfferDecisionClock {
    fun clickEpoch(eventElapsed: Long, receivedElapsed: Long, receivedEpoch: Long): Long? {
        if (eventElapsed < 0 || receivedElapsed < eventElapsed || receivedEpoch <= 0 || receivedElapsed - eventElapsed > 2_000 || receivedElapsed - eventElapsed >= receivedEpoch) return null
        return receivedEpoch - (receivedElapsed - eventElapsed)
    }
}
