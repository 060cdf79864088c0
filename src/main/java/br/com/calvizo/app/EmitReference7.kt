/*
 * Holds one draft and event callback, and on each invocation passes both with the event to
 * emitTripEvent.
 */
package br.com.calvizo.app

internal class EmitReference7(
    private val draft: DraftR354,
    private val onEvent: (TripFlowEventR354) -> Unit
) : (TripFlowEventR354) -> Unit {
    override fun invoke(event: TripFlowEventR354) = emitTripEvent(draft, onEvent, event)
}
