/*
 * Compose text button that closes the discard prompt, drops the pending admin mutation and reloads
 * the panel through load. The caller passes in all the state holders, so the reload writes into
 * the same panel state the rest of the screen reads.
 */
package br.com.calvizo.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Confirms discarding pending changes and reloads the commercial data.
@Composable
internal fun AdminCommercialPanelButtonContent(discard: MutableState<Boolean>, pending: MutableState<AdminMutation?>, busy: MutableState<Boolean>, scope: CoroutineScope, auth: AuthRepository, api: CommercialRepository, state: MutableState<JSONObject?>, content: MutableState<JSONObject>, dirty: MutableState<Boolean>, invalidPrices: SnapshotStateMap<String, Boolean>, priceDrafts: SnapshotStateMap<String, String>, message: MutableState<String>) {
    // Both values are reset before load runs, so the prompt closes and load receives a pending
    // holder that is already null.
    TextButton(onClick = {
        discard.value = false
        pending.value = null
        load(scope, busy, api, auth, invalidPrices, priceDrafts, state, content, dirty, message, pending)
    }) {
        Text("Descartar")
    }
}
