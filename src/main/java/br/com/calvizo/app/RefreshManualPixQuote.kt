/*
 * Re-fetches a quote from the repository using its own quoteId.
 */
package br.com.calvizo.app

suspend fun refreshManualPixQuote(repository: ManualPixRepository, quote: ManualPixQuote, owner: String, guard: () -> Boolean): ManualPixQuote = repository.get(quote.quoteId, owner, guard)
