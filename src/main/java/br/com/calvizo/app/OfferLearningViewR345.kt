/*
 * Immutable value holding request and connection flags, optional counts, a provider list and two
 * availability flags.
 */
package br.com.calvizo.app

data class OfferLearningViewR345(
    val requested: Boolean = false,
    val connected: Boolean = false,
    val cards: Int? = null,
    val readExamples: Int? = null,
    val events: Int? = null,
    val providers: List<OfferLearningProviderR345> = emptyList(),
    val historyPartial: Boolean = false,
    val portfolioAvailable: Boolean = false
)
