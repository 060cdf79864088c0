/*
 * Returns the repository's configuration JSON unchanged, suspending while it is fetched.
 */
package br.com.calvizo.app

import org.json.JSONObject

internal suspend fun loadConfiguration(repository: PaymentRepository): JSONObject {
    return repository.configuration()
}
