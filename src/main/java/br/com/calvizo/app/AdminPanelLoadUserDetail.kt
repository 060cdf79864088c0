/*
 * Fetches one user's JSON record by id from the admin repository.
 */
package br.com.calvizo.app

import org.json.JSONObject

private fun loadUserDetail(admin: AdminRepository, id: String): JSONObject = admin.user(id)
