/*
 * Checks the session, then returns the admin repository's user page for querySnapshot and next
 * unchanged.
 */
package br.com.calvizo.app

import org.json.JSONObject

suspend fun searchAdminUsers(
    directory: AdminRepository,
    querySnapshot: String,
    next: Int,
    auth: AuthRepository
): JSONObject {
    verifySession(auth)
    return directory.users(querySnapshot, next)
}
