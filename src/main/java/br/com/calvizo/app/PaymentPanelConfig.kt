/*
 * Loads payment configuration by delegating directly to the repository's configuration call.
 */
package br.com.calvizo.app

import org.json.JSONObject

suspend fun paymentPanelConfig(repository: PaymentRepository): JSONObject = repository.configuration()
