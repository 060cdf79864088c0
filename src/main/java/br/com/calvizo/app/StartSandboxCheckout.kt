/*
 * Starts a checkout for the request in the repository's sandbox environment and returns it.
 */
package br.com.calvizo.app

internal suspend fun startSandboxCheckout(
    repository: PaymentRepository,
    request: PaymentCheckoutRequest
): PaymentCheckout {
    return repository.startCheckout(request, "sandbox")
}
