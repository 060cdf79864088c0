/*
 * Binds a fixed draft and callback into a function object that forwards every event to
 * emitTripEvent.
 */
package br.com.calvizo.app

internal class EmitReference6(
    private val draft: DraftR354,
    private val onEvent: (TripFlowEventR354) -> Unit
) : (TripFlowEventR354) -> Unit {
    override fun invoke(event: TripFlowEventR354) = emitTripEvent(draft, onEvent, event)
}
