/*
 * Looks up one quote by id and owner through the repository.
 */
package br.com.calvizo.app

suspend fun fetchManualPixQuote(repository: ManualPixRepository, id: String, owner: String, guard: () -> Boolean): ManualPixQuote = repository.get(id, owner, guard)
