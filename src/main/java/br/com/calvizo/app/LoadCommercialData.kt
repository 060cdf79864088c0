/*
 * Suspending load that calls verify on auth before returning api.load's result.
 */
package br.com.calvizo.app

import org.json.JSONObject

suspend fun loadCommercialData(api: CommercialRepository, auth: AuthRepository): JSONObject {
    verify(auth)
    return api.load()
}
