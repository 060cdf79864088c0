/*
 * Closed set of trip-flow events: field edits carry a field key and raw text, stage jumps carry an
 * index, ShowHome carries a flag, and every other confirm, unconfirm and navigation action is a
 * singleton object.
 */
package br.com.calvizo.app

/**
 * Events handled by the trip flow.
 */
sealed interface TripFlowEventR354 {
    data class Change(val field: String, val value: String) : TripFlowEventR354
    data class Stage(val index: Int) : TripFlowEventR354
    data object Schedule : TripFlowEventR354
    data object UnconfirmSchedule : TripFlowEventR354
    data object ConfirmAdvance : TripFlowEventR354
    data object UnconfirmAdvance : TripFlowEventR354
    data object ConfirmSettlement : TripFlowEventR354
    data object BackToTrip : TripFlowEventR354
    data object UnconfirmSettlement : TripFlowEventR354
    data class ShowHome(val value: Boolean) : TripFlowEventR354
    data object ShowReceipts : TripFlowEventR354
}
