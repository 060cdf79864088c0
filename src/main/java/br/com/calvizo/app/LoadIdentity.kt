/*
 * Returns the payment session from the repository's identity call, unchanged.
 */
package br.com.calvizo.app

internal suspend fun loadIdentity(repository: PaymentRepository): PaymentSession {
    return repository.identity()
}
