/*
 * Result of parsing an offer: a ready offer, or a review reason.
 */
package br.com.calvizo.app

sealed class OfferParseResult {
    data class Ready(val offer: ExtractedOffer) : OfferParseResult()
    data class Review(val reason: String) : OfferParseResult()
}
