package br.com.calvizo.app

// Forwards field events to the trip flow's emitter for the captured draft.
internal class TripFlowDurationEventForwarder(
    private val draft: DraftR354,
    private val onEvent: (TripFlowEventR354) -> Unit,
) : (TripFlowEventR354) -> Unit {
    override fun invoke(event: TripFlowEventR354) {
        // Always pairs the event with the draft fixed at construction.
        emitTripEvent(draft, onEvent, event)
    }
}
