/*
 * Checks the session, then forwards the captured request id, mode, selected ids, content fields,
 * optional theme and background, and attachments unchanged to the repository's preview call,
 * returning its JSON.
 */
package br.com.calvizo.app

import org.json.JSONObject

suspend fun previewAdminMessage(
    api: CampaignRepository,
    requestSnapshot: String,
    modeSnapshot: String,
    selectedIds: List<String>,
    titleSnapshot: String,
    bodySnapshot: String,
    kindSnapshot: String,
    versionSnapshot: String,
    reasonSnapshot: String,
    themeSnapshot: String?,
    backgroundSnapshot: MessageAsset?,
    attachmentSnapshot: List<MessageAsset>,
    auth: AuthRepository
): JSONObject {
    // If this throws, preview is never called and the exception reaches the caller.
    verifySession(auth)
    return api.preview(
        requestSnapshot,
        modeSnapshot,
        selectedIds,
        titleSnapshot,
        bodySnapshot,
        kindSnapshot,
        versionSnapshot,
        reasonSnapshot,
        themeSnapshot,
        backgroundSnapshot,
        attachmentSnapshot
    )
}
