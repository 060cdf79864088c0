/*
 * Wraps shareInvite in a no-argument callback that captures the panel's state holders and the
 * revision at the time the callback is built.
 */
package br.com.calvizo.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The revision is captured as a plain Int when the callback is built, so an older callback passes
 * its older value. The MutableState holders are passed by reference, not as snapshots of their
 * values.
 */
internal fun shareInviteAction(
    revision: Int,
    scope: CoroutineScope,
    invite: MutableState<JSONObject?>,
    busy: MutableState<Boolean>,
    owner: MutableState<String>,
    generation: MutableIntState,
    message: MutableState<String>,
    context: Context,
    repository: ReferralRepository,
    activeRevision: State<Int>,
    result: MutableState<JSONObject?>,
    pendingId: MutableState<String>,
    pendingOwner: MutableState<String>
): () -> Unit = {
    shareInvite(
        revision,
        scope,
        invite,
        busy,
        owner,
        generation,
        message,
        context,
        repository,
        activeRevision,
        result,
        pendingId,
        pendingOwner
    )
}
