/*
 * Returns the repository's identity session, exactly as loadIdentity does.
 */
package br.com.calvizo.app

internal suspend fun loadFinalIdentity(repository: PaymentRepository): PaymentSession {
    return repository.identity()
}
