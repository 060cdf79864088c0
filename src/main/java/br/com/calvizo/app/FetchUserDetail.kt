/*
 * Fetches detail JSON for an explicit id rather than a state holder.
 */
package br.com.calvizo.app

import org.json.JSONObject

internal suspend fun fetchUserDetail(api: AdminRepository, id: String): JSONObject = api.detail(id)
