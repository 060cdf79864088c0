/*
 * Pairs export rows with their owner and a permission check.
 */
package br.com.calvizo.app

data class CaptureExport(val owner: String, val rows: List<OfferCaptureRecord>, val allowed: () -> Boolean)
