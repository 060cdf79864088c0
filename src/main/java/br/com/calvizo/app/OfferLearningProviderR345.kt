/*
 * Holds a provider name with its active and pending counts.
 */
package br.com.calvizo.app

data class OfferLearningProviderR345(val provider: String, val active: Int?, val pending: Int?)
