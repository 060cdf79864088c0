/*
 * Returns whatever AuthView the repository's inspect call produces, suspending until it completes.
 */
package br.com.calvizo.app

internal suspend fun fetchAuth(repository: AuthRepository): AuthView =
    repository.inspect()
