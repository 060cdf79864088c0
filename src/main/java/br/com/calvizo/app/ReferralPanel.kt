/*
 * Shows a referral card that loads the user's identity and referral status, lets them pick one of
 * the available invite codes, share it through the system chooser, or request a new code. A load
 * coroutine fills shared Compose state, and it is keyed on the account, the revision and a refresh
 * counter. The share and create actions read that same state and launch their own coroutines. Each
 * async path captures the load generation and the revision before it starts, and writes results,
 * errors or the busy flag back only if both are unchanged, so a newer load or revision wins.
 * Errors go through failure, which also clears the owner and pending request on 401 or 403.
 */
package br.com.calvizo.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ConfirmationNumber
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

/**
 * States remembered with revision as a key start empty again when revision changes. The states
 * busy and error, both counters and the saveable pending fields carry over, and the load effect
 * resets the rest.
 */
@Composable
fun ReferralPanel(auth: AuthRepository, revision: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The repository is rebuilt only when a different auth object is passed in.
    val repository = remember(auth) { ReferralRepository(auth) }
    val data = remember(revision) { mutableStateOf<JSONObject?>(null) }
    val selectedInvite = remember(revision) { mutableStateOf<JSONObject?>(null) }
    val pickerExpanded = remember(revision) { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Stays blank until a load succeeds. A blank owner disables invite creation, and it is also
    // what failure writes on 401 or 403.
    val ownerKey = remember(revision) { mutableStateOf("") }
    // The pending fields survive recreation through rememberSaveable. The token belongs to the
    // owner stored in pendingKey.
    val pendingKey = rememberSaveable { mutableStateOf("") }
    val pendingToken = rememberSaveable { mutableStateOf("") }
    // Incrementing this reruns the load effect without any change to auth or revision; the refresh
    // button and the refresh shortcut both do it.
    val loadToken = remember { mutableIntStateOf(0) }
    // Each load bumps this counter. Async work compares its captured copy against it to decide
    // whether it may still write state.
    val loadGeneration = remember { mutableIntStateOf(0) }
    // Lets coroutines compare against the current revision, which a value captured at launch
    // cannot reflect.
    val latestRevision = rememberUpdatedState(revision)
    val inviteIntoView = remember { BringIntoViewRequester() }

    // Invalidate in-flight work when the account or revision changes.
    DisposableEffect(auth, revision) {
        ReferralPanelDisposableEffect(loadGeneration)
    }

    // Binds the panel's states to failure, so error paths only need to pass the exception.
    fun workspaceFailure(cause: Exception) = failure(error, ownerKey, data, selectedInvite, pendingToken, pendingKey, cause)

    val shareInvite = shareInviteAction(revision, scope, selectedInvite, busy, ownerKey, loadGeneration, error, context, repository, latestRevision, data, pendingToken, pendingKey)

    // Runs on first composition and again whenever auth, revision or loadToken changes; Compose
    // cancels the previous run when a key changes.
    LaunchedEffect(auth, revision, loadToken.intValue) {
        // Read before the selection is cleared, so a manual refresh keeps the same invite chosen.
        // After a revision change the selection state is new, so the code is empty.
        val preferredCode = selectedInvite.value?.optString("code").orEmpty()
        // The pre-increment gives this run generation N, and any share or creation started earlier
        // holds a smaller number.
        val generation = ++loadGeneration.intValue
        // Clearing ownerKey and data first hides the old invites and disables creation while
        // loading.
        busy.value = true; data.value = null; selectedInvite.value = null; ownerKey.value = ""; error.value = ""
        // Results are applied only while no newer load or revision has started.
        try {
            val owner = withContext(Dispatchers.IO) { repository.identity() }
            if (generation != loadGeneration.intValue || revision != latestRevision.value) return@LaunchedEffect
            // A pending token is kept only for the owner it was made for. When a different owner
            // loads, the token is dropped and is never sent for another account.
            if (pendingKey.value != owner) { pendingKey.value = owner; pendingToken.value = "" }
            val loaded = withContext(Dispatchers.IO) { repository.status(owner) }
            if (generation != loadGeneration.intValue || revision != latestRevision.value) return@LaunchedEffect
            ownerKey.value = owner; data.value = loaded
            selectedInvite.value = ReferralInviteRules.select(loaded, preferredCode)
        } catch (cancelled: CancellationException) {
            // Cancellation from a superseded run is rethrown, so it ends the coroutine instead of
            // showing an error.
            throw cancelled
        } catch (failure: Exception) {
            // A failure from a stale run is dropped; the newer load reports its own errors.
            if (generation == loadGeneration.intValue && revision == latestRevision.value) {
                workspaceFailure(failure)
            }
        } finally {
            // Only the current load clears busy, because a newer load has already set it true and
            // clears it itself.
            if (generation == loadGeneration.intValue && revision == latestRevision.value) {
                busy.value = false
            }
        }
    }

    Card(Modifier.fillMaxWidth().bringIntoViewRequester(inviteIntoView)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("30 dias de Premium por amigo!", style = MaterialTheme.typography.titleLarge)
            Text("Acumule até 12 bônus em 365 dias: 360 dias de Premium.")
            // The invite section needs loaded data, so it is hidden while loading and after a
            // 401/403 reset.
            data.value?.let { payload ->
                val earned = payload.optInt("credited_rewards")
                Text("$earned de 12 bônus conquistados", style = MaterialTheme.typography.titleMedium)
                val availableInvites = ReferralInviteRules.available(payload)
                Text("${availableInvites.size} de 12 convites disponíveis", style = MaterialTheme.typography.bodySmall)
                // The picker appears only with two or more available invites. Choosing an item
                // sets it as the selection directly.
                if (availableInvites.size > 1) {
                    Box { DriveMaxOutlinedButton({ pickerExpanded.value = true }, enabled = !busy.value) { Text("Escolher convite") }
                        DropdownMenu(pickerExpanded.value, { pickerExpanded.value = false }) {
                            availableInvites.forEach { item ->
                                DropdownMenuItem(text = { Text(item.optString("code")) }, onClick = { selectedInvite.value = item; pickerExpanded.value = false })
                            }
                        } }
                }
                selectedInvite.value?.let { invite ->
                    val code = invite.optString("code")
                    Text("Código do convite: $code", style = MaterialTheme.typography.titleMedium)
                    // The used field defaults to true, so an invite without it counts as used and
                    // cannot be shared.
                    val status = invite.optString("status"); val used = invite.optBoolean("used", true)
                    val shareable = ReferralInviteRules.shareable(code, status, used)
                    Text(if (shareable) "Convite disponível para um amigo." else "Convite já utilizado ou indisponível. Gere outro para o próximo amigo.", style = MaterialTheme.typography.bodySmall)
                    DriveMaxOutlinedButton(shareInvite, enabled = shareable && !busy.value) { Text("Compartilhar convite") } }
                if (availableInvites.isEmpty()) {
                    Text("Nenhum convite disponível. Gere um código para seu amigo.", style = MaterialTheme.typography.bodySmall)
                }
                if (availableInvites.size >= 12) Text("Você já tem 12 convites disponíveis. Compartilhe os existentes; uma vaga é liberada quando um amigo utiliza o convite.", style = MaterialTheme.typography.bodySmall)
                // At 12 or more available invites, creation stays enabled only while a pending
                // token exists, so an unfinished request can be sent again. Example: 12 available
                // with a blank token gives false. The server flag invite_limit_ready must be true
                // and an owner must be known.
                val canGenerate = !busy.value && ownerKey.value.isNotBlank() && payload.optBoolean("invite_limit_ready") && (availableInvites.size < 12 || pendingToken.value.isNotBlank())
                DriveMaxButton({
                    // The token is reused while it belongs to this owner and passes
                    // PaymentRules.validRequest, so repeated taps send the same token. Otherwise a
                    // new random UUID replaces it.
                    val owner = ownerKey.value; if (pendingKey.value != owner || !PaymentRules.validRequest(pendingToken.value)) { pendingKey.value = owner; pendingToken.value = UUID.randomUUID().toString() }
                    // The generation is captured so runInviteCreation can tell whether a newer
                    // load started meanwhile. Setting busy before the launch disables the other
                    // actions at once.
                    val token = pendingToken.value; val generation = loadGeneration.intValue; busy.value = true; error.value = ""
                    scope.launch { runInviteCreation(generation, revision, repository, owner, token, loadGeneration, latestRevision, data, selectedInvite, pendingToken, error, ownerKey, pendingKey, busy) }
                    }, enabled = canGenerate) {
                    ReferralButtonLabel(selectedInvite.value, pendingToken)
                }
            }
            LearnMoreBox("regras das indicações", "referral rules") {
                Text("Cada amigo que usar seu convite rende 30 dias de Premium. Acumule até 12 bônus em 365 dias.", style = MaterialTheme.typography.bodySmall)
            }
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
            DriveMaxOutlinedButton({ loadToken.intValue += 1 }, enabled = !busy.value) { Text("Atualizar bônus") }
            val currentInvite = selectedInvite.value
            // Repeats the shareable check on the selected invite, so the share shortcut is enabled
            // on the same terms as the share button.
            val shareReady = currentInvite != null && ReferralInviteRules.shareable(currentInvite.optString("code"), currentInvite.optString("status"), currentInvite.optBoolean("used", true))
            val shortcuts = listOf(
                PageShortcutActionR361(id = "invite", title = "Meu convite", icon = Icons.Outlined.ConfirmationNumber, enabled = !busy.value && currentInvite != null) { scope.launch { bringInviteDetailsIntoView(inviteIntoView) } },
                PageShortcutActionR361(id = "share", title = "Compartilhar", icon = Icons.Outlined.Share, enabled = !busy.value && shareReady) { shareInvite() },
                PageShortcutActionR361(id = "refresh", title = "Atualizar bônus", icon = Icons.Outlined.Refresh, enabled = !busy.value) { loadToken.intValue += 1 },
            )
            // The scope key includes ownerKey, so it differs per account and has an empty suffix
            // while no owner is known.
            PageShortcutR361(shortcuts, "Ações das indicações", scopeKey = "referrals:${ownerKey.value}", visible = !busy.value)
        }
    }
}

/**
 * Sets the error text from an AuthFailure's safeMessage, or a generic text for any other
 * exception.
 */
internal fun failure(message: MutableState<String>, owner: MutableState<String>, result: MutableState<JSONObject?>, invite: MutableState<JSONObject?>, pendingId: MutableState<String>, pendingOwner: MutableState<String>, failure: Exception) {
    message.value = (failure as? AuthFailure)?.safeMessage ?: "Não foi possível consultar suas indicações."
    // On 401 or 403 the account data is cleared too. A blank owner and null data hide the invite
    // section and disable creation until a later load succeeds.
    if (failure is AuthFailure && failure.status in setOf(401, 403)) {
        owner.value = ""
        result.value = null
        invite.value = null
        pendingId.value = ""
        pendingOwner.value = ""
    }
}

/**
 * Shares the selected invite only after checking it again against fresh server status, so a code
 * that became unavailable since the last load is not sent.
 */
internal fun shareInvite(revision: Int, scope: CoroutineScope, invite: MutableState<JSONObject?>, busy: MutableState<Boolean>, owner: MutableState<String>, generation: MutableIntState, message: MutableState<String>, context: Context, repository: ReferralRepository, activeRevision: State<Int>, result: MutableState<JSONObject?>, pendingId: MutableState<String>, pendingOwner: MutableState<String>) {
    val selected = invite.value ?: return
    val code = selected.optString("code")
    // Returns quietly when nothing is selected, another action is running, or the invite is not
    // shareable; the busy check also blocks double taps.
    if (busy.value || !ReferralInviteRules.shareable(code, selected.optString("status"), selected.optBoolean("used", true))) return
    // The owner and generation are captured before launch, and the status request uses this owner
    // even if the state changes meanwhile.
    val shareOwner = owner.value; val turn = generation.intValue
    busy.value = true; message.value = ""
    scope.launch { try {
        val refreshed = withContext(Dispatchers.IO) { repository.status(shareOwner) }
        // If a newer load or revision has started, both the refreshed data and the chooser are
        // skipped, and busy is left for the newer load to clear.
        if (turn == generation.intValue && revision == activeRevision.value) {
            result.value = refreshed
            // The code is looked up only among available invites, so an invite that is now used or
            // unavailable yields null.
            val fresh = ReferralInviteRules.available(refreshed).firstOrNull { it.optString("code") == code }
            // Selection moves to another available invite when the chosen code is gone. The
            // throw then shows the message through failure.
            invite.value = fresh ?: ReferralInviteRules.select(refreshed)
            if (fresh == null) throw AuthFailure("O convite não está mais disponível. Selecione outro para compartilhar.")
            val text = ReferralInviteRules.shareText(code)
            val prefs = context.getSharedPreferences("drivemax", Context.MODE_PRIVATE)
            // The share text is translated into the language stored under ui_language, with pt as
            // the default when the key is missing.
            val lang = prefs.getString("ui_language", "pt")
            context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, UiStrings.translate(text, lang ?: "pt")), "Enviar convite pelo WhatsApp ou outro aplicativo"))
        }
    } catch (exception: Exception) {
        // Errors are shown only while this share is still current, including the AuthFailure
        // thrown above.
        if (turn == generation.intValue && revision == activeRevision.value) failure(message, owner, result, invite, pendingId, pendingOwner, exception)
    } finally {
        if (turn == generation.intValue && revision == activeRevision.value) busy.value = false
    }
    }
}
