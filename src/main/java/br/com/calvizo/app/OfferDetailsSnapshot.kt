/*
 * Holds an evaluated offer for the detail view. `matches` checks that the offer still belongs to
 * the current visible event, and `addressText` builds the pickup and destination text in English
 * or Portuguese.
 */
package br.com.calvizo.app

// An evaluated offer bound to the owner and token of the event it came from.
data class OfferDetailsSnapshot(
    val owner: String?,
    val token: Long,
    val input: TripInput,
    val result: TripResult,
    val locations: OfferLocations,
    val assessment: RefinedAssessment?
) {
    fun matches(currentOwner: String?, currentToken: Long, visible: Boolean): Boolean =
        visible && token > 0 && owner == currentOwner && token == currentToken

    fun addressText(english: Boolean): String {
        val unknown = if (english) "Not reported in the offer" else "N\u00e3o informado na oferta"
        val pickupLabel = if (english) "Pickup" else "Embarque"
        // A null or blank address shows the "not reported" text instead.
        val pickup = locations.pickup?.takeIf { !it.isBlank() } ?: unknown
        val destinationLabel = if (english) "Destination" else "Destino"
        val destination = locations.destination?.takeIf { !it.isBlank() } ?: unknown
        return "$pickupLabel\n$pickup\n\n$destinationLabel\n$destination"
    }
}
