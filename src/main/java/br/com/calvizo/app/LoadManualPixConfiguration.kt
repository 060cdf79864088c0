/*
 * Reads the owner's configuration from the repository, passing the guard along.
 */
package br.com.calvizo.app

suspend fun loadManualPixConfiguration(repository: ManualPixRepository, owner: String, guard: () -> Boolean): ManualPixConfiguration = repository.configuration(owner, guard)
