/*
 * Obtains the verified payment session through the repository's identity call.
 */
package br.com.calvizo.app

suspend fun paymentPanelVerified(repository: PaymentRepository): PaymentSession = repository.identity()
