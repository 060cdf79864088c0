/*
 * Implements the event-callback function type, so it can stand wherever a plain event callback is
 * expected.
 */
package br.com.calvizo.app

internal class EmitReference8(
    private val draft: DraftR354,
    private val onEvent: (TripFlowEventR354) -> Unit
) : (TripFlowEventR354) -> Unit {
    /**
     * Each call delegates to emitTripEvent with the stored draft and callback, never the caller's.
     */
    override fun invoke(event: TripFlowEventR354) = emitTripEvent(draft, onEvent, event)
}
