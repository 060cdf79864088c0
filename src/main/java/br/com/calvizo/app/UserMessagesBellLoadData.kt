/*
 * Requests the notifications list page that starts at offset next, for owner.
 */
package br.com.calvizo.app

import org.json.JSONObject

internal fun loadData(auth: AuthRepository, next: Int, owner: String) =
    auth.notificationRequest("drivemax_notifications_list", JSONObject().put("p_offset", next), owner)
