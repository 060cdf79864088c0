/*
 * Groups a kind, a quote and its entries, and each instance gets a fresh random UUID requestId
 * unless one is given.
 */
package br.com.calvizo.app

import java.util.UUID

internal data class PrivateTripUnconfirmR359(
    val kind: PrivateTripUnconfirmKindR359,
    val quote: PrivateTripQuote,
    val entries: List<PrivateTripEntry>,
    val requestId: String = UUID.randomUUID().toString()
)
