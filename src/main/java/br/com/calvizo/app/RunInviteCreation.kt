/*
 * Creates an invite on the IO dispatcher, re-reads the status, and writes the outcome into the
 * panel's shared Compose states: the refreshed result, the selected invite, a cleared pending id
 * and a user message. Failures are handed to failure, and busy is cleared in finally, each behind
 * the same generation and revision check.
 */
package br.com.calvizo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Results are applied only while the panel is still on the same generation and revision it started with.
internal suspend fun runInviteCreation(
    turn: Int, startRevision: Int, repository: ReferralRepository, expected: String, id: String,
    generation: MutableIntState, activeRevision: State<Int>, result: MutableState<JSONObject?>,
    invite: MutableState<JSONObject?>, pendingId: MutableState<String>, message: MutableState<String>,
    owner: MutableState<String>, pendingOwner: MutableState<String>, busy: MutableState<Boolean>
) {
    try {
        // Creation and refresh run one after the other, so the status read always starts after
        // creation returns.
        val created = withContext(Dispatchers.IO) { createInviteRequest(repository, expected, id) }
        val refreshed = withContext(Dispatchers.IO) { refreshInviteStatus(repository, expected) }
        if (turn == generation.intValue && startRevision == activeRevision.value) {
            result.value = refreshed; invite.value = ReferralInviteRules.select(refreshed, created.optString("code")); pendingId.value = ""
            // If the created code is absent from the refreshed available list, the message says it
            // was already used instead of the share prompt.
            val found = ReferralInviteRules.available(refreshed).any { it.optString("code") == created.optString("code") }
            message.value = if (found) "Convite gerado. Compartilhe este código com um único amigo." else "Este convite já foi utilizado. Selecione outro disponível ou gere um novo."
        }
    } catch (exception: Exception) {
        // Stale runs swallow errors too, so a disposed or revised panel shows no failure.
        if (turn == generation.intValue && startRevision == activeRevision.value) failure(message, owner, result, invite, pendingId, pendingOwner, exception)
    } finally { if (turn == generation.intValue && startRevision == activeRevision.value) busy.value = false }
}
