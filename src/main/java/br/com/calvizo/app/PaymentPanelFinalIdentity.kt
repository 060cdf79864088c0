/*
 * Fetches the final payment session straight from the repository's identity call.
 */
package br.com.calvizo.app

suspend fun paymentPanelFinalIdentity(repository: PaymentRepository): PaymentSession = repository.identity()
