/*
 * Pairs a representative capture with the captures grouped under it.
 */
package br.com.calvizo.app

data class OfferCaptureGroup(val representative: OfferCaptureRecord, val captures: List<OfferCaptureRecord>)
