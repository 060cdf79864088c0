/*
 * Fetches the quote for a plan and owner from the repository.
 */
package br.com.calvizo.app

suspend fun loadManualPixQuoteByPlan(repository: ManualPixRepository, plan: String, owner: String, guard: () -> Boolean): ManualPixQuote = repository.quote(plan, owner, guard)
