/*
 * Checks the session, then dispatches the given snapshot, using the current dispatchRequest value
 * as its request id.
 */
package br.com.calvizo.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun sendAdminMessage(
    api: CampaignRepository,
    snapshot: JSONObject,
    auth: AuthRepository,
    dispatchRequest: MutableState<String>
): JSONObject {
    verifySession(auth)
    return api.dispatch(snapshot, dispatchRequest.value)
}
