/*
 * Builds the administrator screen that edits a commercial catalog JSON, holding plan prices in
 * cents and a set of card slots, and sends save, publish and restore changes to the server. Every
 * piece of screen state lives in an AdminCommercialMemory, and the top-level helpers receive its
 * MutableStates directly. load fetches data on the IO dispatcher, and accept copies the response's
 * "draft" into editable content and clears the local edit flags. Edits go through update, which
 * marks the draft dirty. prepare builds a pending mutation from the loaded revision, which the
 * confirmation dialog runs only after verify re-checks administrator rights; reportError turns any
 * failure into the status message.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.Publish
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
internal fun AdminCommercialPanel(
    auth: AuthRepository,
    memory: AdminCommercialMemory = remember(auth) { AdminCommercialMemory() },
) {
    // Keyed on auth, so a new session gets a new repository while recompositions reuse the same
    // one.
    val api = remember(auth) { CommercialRepository(auth) }
    val scope = rememberCoroutineScope()
    // These delegates read and write the memory's MutableStates, so the helpers below, which
    // receive memory.x directly, see the same values as the UI.
    var messagesOpen by memory.messagesOpen
    var serverState by memory.serverState
    var content by memory.content
    var message by memory.message
    var busy by memory.busy
    var reason by memory.reason
    var selectedSlot by memory.selectedSlot
    var pending by memory.pending
    var dirty by memory.dirty
    var discard by memory.discard
    val invalidPrices = memory.invalidPrices
    val priceDrafts = memory.priceDrafts
    val previewTarget = remember { BringIntoViewRequester() }
    // Counter passed to AdminFold as requestOpenSequence; the preview shortcut increments it, so
    // each press is a new request even if the value was requested before.
    var openEditor by remember { mutableIntStateOf(0) }
    val backRegistry = LocalNativeBackRegistry.current
    // The back handler stays registered only while this panel is composed; onDispose calls the
    // returned remover so no stale handler outlives the screen.
    DisposableEffect(backRegistry, memory) {
        val remove = backRegistry?.register { memory.back() }
        onDispose { remove?.invoke() }
    }

    // The toString round trip creates a distinct JSONObject. Assigning a new instance makes the
    // state change observable, whereas mutating the current object in place would keep the same
    // reference.
    fun update(block: (JSONObject) -> Unit) {
        val updated = JSONObject(content.toString())
        block(updated)
        content = updated
        dirty = true
    }

    // Local wrappers bind the memory's states to the top-level helpers of the same name.
    fun accept(result: JSONObject) = accept(result, memory.serverState, memory.content, memory.dirty, invalidPrices, priceDrafts)

    fun reportError(e: Exception) = reportError(e, memory.message, memory.serverState, memory.pending)

    fun load() = load(scope, memory.busy, api, auth, invalidPrices, priceDrafts, memory.serverState, memory.content, memory.dirty, memory.message, memory.pending)

    // Returns silently when nothing is loaded, a request is running or a change is already
    // awaiting confirmation. Otherwise it passes the loaded revision, the current content and the
    // reason to api.change, and its exceptions, such as IllegalArgumentException, go to
    // reportError for display.
    fun prepare(action: String) {
        val current = serverState ?: return
        if (busy || pending != null) return
        try {
            pending = api.change(action, current.getLong("revision"), content, reason)
        } catch (e: Exception) {
            reportError(e)
        }
    }

    // Loads only when no server state exists, so returning to a panel whose memory is retained
    // does not refetch or overwrite edits.
    LaunchedEffect(auth, memory) {
        if (serverState == null) {
            load()
        }
    }

    // The messages sub-panel replaces this whole screen; the early return skips everything below,
    // and the back button stays disabled while that panel is busy.
    if (messagesOpen) {
        DriveMaxOutlinedButton(
            onClick = { messagesOpen = false },
            enabled = !memory.messages.busy.value,
        ) { Text("Voltar ao Comercial") }
        AdminMessagesPanel(auth, memory.messages)
        return
    }

    // Blocked while dirty or a change is pending, so unsaved edits or an unconfirmed change cannot
    // be left behind.
    RefinedMenu("Comunicados aos usuários", onClick = { messagesOpen = true }, enabled = !busy && !dirty && pending == null)

    Text("Comercial", style = MaterialTheme.typography.headlineMedium)
    Text(
        "Preços, avisos, promoções e boas-vindas. Salvar rascunho não publica alterações.",
        style = MaterialTheme.typography.bodySmall,
    )
    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (message.isNotBlank()) Text(message, style = MaterialTheme.typography.bodySmall)
    // With unsaved edits, refresh first asks for confirmation through the discard dialog instead
    // of reloading over them.
    DriveMaxOutlinedButton(onClick = {
        if (dirty) discard = true else load()
    }, enabled = !busy) { Text("Atualizar") }
    // The confirm action is delegated to AdminCommercialPanelButtonContent, which receives the
    // same memory states as the rest of the panel.
    if (discard) {
        AlertDialog(
            onDismissRequest = { discard = false },
            title = { Text("Descartar alterações?") },
            text = { Text("As alterações locais não salvas serão perdidas.") },
            confirmButton = {
                AdminCommercialPanelButtonContent(memory.discard, memory.pending, memory.busy, scope, auth, api, memory.serverState, memory.content, memory.dirty, invalidPrices, priceDrafts, memory.message)
            },
            dismissButton = { TextButton(onClick = { discard = false }) { Text("Continuar editando") } },
        )
    }
    val current = serverState
    // Computed outside the fold so the shortcut bar can gate the draft action from the same rules
    // as the form's save button.
    val currentIssue = adminCommercialFormIssue(content, priceDrafts, reason)
    if (current != null) {
        Text(
            "Revisão ${current.optLong("revision")} · publicação ${current.optLong("published_revision")}",
            style = MaterialTheme.typography.bodySmall,
        )
        AdminFold(
            "Preços e cartões",
            "Editar preços, promoções e boas-vindas",
            requestOpenSequence = openEditor,
        ) {
            fun set(key: String, value: Any) {
                update { it.getJSONObject("slots").getJSONObject(selectedSlot).put(key, value) }
            }

            val prices = content.getJSONObject("prices")
            CommercialRules.plans.forEach { plan ->
                // Prices are stored in cents and edited with a decimal comma.
                val value = priceDrafts[plan]
                    ?: BigDecimal(prices.getInt(plan)).movePointLeft(2).toPlainString().replace('.', ',')
                // The field shows the typed draft if one exists; otherwise it shows the stored
                // cents, so 1990 becomes 19.90 through movePointLeft(2) and then "19,90".
                AdminMoneyInputR349(
                    "${PaymentRules.labels[plan]} · R$",
                    value,
                    { text ->
                        priceDrafts[plan] = text
                        dirty = true
                        invalidPrices[plan] = CommercialRules.price(text) == null
                        CommercialRules.price(text)?.let { cents ->
                            update { it.getJSONObject("prices").put(plan, cents) }
                        }
                    },
                    Modifier.fillMaxWidth(),
                    enabled = !busy,
                    isError = CommercialRules.price(value) == null,
                    englishLabel = when (plan) {
                        "premium_monthly" -> "Monthly · BRL"
                        "premium_semiannual" -> "Six months · BRL"
                        "premium_annual" -> "Annual · BRL"
                        else -> "Price · BRL"
                    },
                )
            }
            // Switching slots changes which card every switch and field below edits; it does not
            // mark the form dirty.
            SettingsChoice("Editar cartão", CommercialRules.slots.toList(), selectedSlot) { selectedSlot = it }
            val slot = content.getJSONObject("slots").getJSONObject(selectedSlot)
            listOf("enabled" to "Ativo", "app" to "Exibir no aplicativo", "site" to "Exibir no site").forEach { (key, label) ->
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                    Text(label)
                    // getBoolean throws if the slot lacks the key, so each slot must carry
                    // enabled, app and site.
                    Switch(slot.getBoolean(key), { set(key, it) }, enabled = !busy)
                }
            }
            listOf(
                "title" to "Título · até 80 caracteres",
                "body" to "Texto · até 600 caracteres",
                "button" to "Texto do botão · até 40 caracteres",
                "background" to "Cor de fundo · #RRGGBB",
                "starts_at" to "Início UTC · opcional (2026-10-23T12:00:00Z)",
                "ends_at" to "Fim UTC · opcional (2026-10-24T12:00:00Z)",
            ).forEach { (key, label) ->
                OutlinedTextField(
                    slot.getString(key),
                    {
                        // body allows 600 characters, title 80, and every other key, including
                        // colour and schedule, 40.
                        val limit = when (key) {
                            "body" -> 600
                            "title" -> 80
                            else -> 40
                        }
                        // Over-limit input is dropped rather than truncated; pasting 81 characters
                        // into the title leaves the previous title unchanged.
                        if (it.length <= limit) set(key, it)
                    },
                    Modifier.fillMaxWidth(),
                    enabled = !busy,
                    textStyle = DriveMaxFieldText,
                    label = { Text(label) },
                )
            }
            SettingsChoice("Destino do botão", CommercialRules.targets.toList(), slot.getString("target")) { set("target", it) }
            Text("Prévia do rascunho", style = MaterialTheme.typography.titleMedium)
            // The requester lets the preview shortcut scroll this box into view.
            Box(Modifier.fillMaxWidth().bringIntoViewRequester(previewTarget)) {
                // The empty click handler keeps the preview card inert.
                CommercialCard(slot) { }
            }
            // The reason uses the same rejection approach as the card fields, capped at 300
            // characters.
            OutlinedTextField(
                reason,
                { if (it.length <= 300) reason = it },
                Modifier.fillMaxWidth(),
                enabled = !busy,
                textStyle = DriveMaxFieldText,
                label = { Text("Motivo do rascunho ou da publicação") },
            )
            // The first blocking problem is shown as a hint; the save button below stays disabled
            // while one exists.
            val formIssue = adminCommercialFormIssue(content, priceDrafts, reason)
            if (formIssue != null) {
                Text(
                    formIssue,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Saving needs unsaved edits, no flagged price and no form issue.
            DriveMaxButton(
                onClick = { prepare("save") },
                enabled = !busy && dirty && invalidPrices.values.none { it } && formIssue == null,
            ) { Text("Salvar rascunho") }
            // Publish and restore require a clean form, so they act only on the saved draft. They
            // check the reason but not formIssue.
            DriveMaxOutlinedButton(
                onClick = { prepare("publish") },
                enabled = !busy && !dirty && AdminRules.validReason(reason),
            ) { Text("Revisar publicação") }
            DriveMaxOutlinedButton(
                onClick = { prepare("restore") },
                enabled = !busy && !dirty && current.optBoolean("can_restore") && AdminRules.validReason(reason),
            ) { Text("Restaurar publicação") }
        }
        LearnMoreBox("regras do catálogo", "catalog rules") {
            Text("O catálogo garante preços, promoções, ordem, tempos e referência do emblema antes da publicação.")
        }
    }
    PageShortcutR361(
        listOf(
            PageShortcutActionR361("preview", "Prévia", Icons.Outlined.Visibility, !busy && current != null) {
                // The counter asks the fold to open, and bringIntoView runs in a coroutine because
                // it suspends.
                openEditor++; scope.launch { previewTarget.bringIntoView() }
            },
            PageShortcutActionR361("draft", "Rascunho", Icons.Outlined.Save, !busy && current != null && dirty && invalidPrices.values.none { it } && currentIssue == null) {
                prepare("save")
            },
            PageShortcutActionR361("publish", "Revisar publicação", Icons.Outlined.Publish, !busy && current != null && !dirty && AdminRules.validReason(reason)) {
                prepare("publish")
            },
            PageShortcutActionR361("messages", "Comunicados", Icons.Outlined.NotificationsNone, !busy && !dirty && pending == null) {
                messagesOpen = true
            },
            PageShortcutActionR361("refresh", "Atualizar", Icons.Outlined.Refresh, !busy) {
                if (dirty) discard = true else load()
            },
        ),
        "Ações do Comercial",
        scopeKey = "admin-commercial:${LocalMenuOwner.current}",
        visible = !busy && pending == null && !discard,
    )
    // Dismissing by tapping outside is ignored while busy, so the dialog cannot vanish
    // mid-request.
    pending?.let { change ->
        AlertDialog(
            onDismissRequest = {
                if (!busy) pending = null
            },
            title = { Text(change.title) },
            text = { Text(change.description) },
            confirmButton = {
                TextButton(
                    {
                        // The busy guard stops a double tap from sending the change twice.
                        if (!busy) {
                            busy = true
                            scope.launch {
                                try {
                                    // The permission check and the execution both run off the main
                                    // thread, and the change runs only if verify does not throw.
                                    val response = withContext(Dispatchers.IO) {
                                        verify(auth)
                                        api.execute(change)
                                    }
                                    accept(response)
                                    // pending is cleared only after success. On failure the dialog
                                    // stays with the error shown, unless reportError clears
                                    // pending for a 401 or 403.
                                    pending = null
                                } catch (e: Exception) {
                                    reportError(e)
                                } finally {
                                    busy = false
                                }
                            }
                        }
                    },
                    enabled = !busy,
                ) { Text(if (busy) "Enviando" else "Confirmar") }
            },
            dismissButton = { TextButton({ pending = null }, enabled = !busy) { Text("Cancelar") } },
        )
    }
}

/**
 * Returns the first problem in a fixed order: typed price drafts, presence of every slot, title
 * and body of enabled slots, colour, schedule, a full CommercialRepository.validate, and finally
 * the reason. null means the form can be saved. Only prices typed since the last accept are in
 * priceDrafts; stored cents are checked only through validate.
 */
internal fun adminCommercialFormIssue(
    content: JSONObject,
    priceDrafts: Map<String, String>,
    reason: String,
): String? {
    if (priceDrafts.values.any { CommercialRules.price(it) == null }) return "Revise os preços: use um valor positivo com até duas casas decimais."
    val slots = content.optJSONObject("slots") ?: return "Revise os cartões do catálogo."
    CommercialRules.slots.keys.forEach { key ->
        val slot = slots.optJSONObject(key) ?: return "Revise os cartões do catálogo."
        if (slot.optBoolean("enabled") && (slot.optString("title").isBlank() || slot.optString("body").isBlank())) return "Preencha título e texto dos cartões ativos."
        if (!CommercialRules.color(slot.optString("background"))) return "Informe a cor de fundo no formato #RRGGBB."
        if (!CommercialRules.schedule(slot.optString("starts_at"), slot.optString("ends_at"))) return "Revise início e fim no formato UTC informado."
    }
    // Any exception from validate becomes the generic catalog message; its own text is not shown.
    runCatching { CommercialRepository.validate(content) }.onFailure { return "Revise os preços e cartões do catálogo." }
    if (!AdminRules.validReason(reason)) return "Informe um motivo de 3 a 300 caracteres."
    return null
}

/**
 * Throws AuthFailure with status 403 when inspect reports a non-administrator, so reportError
 * takes its reset path.
 */
internal suspend fun verify(auth: AuthRepository) {
    if (!auth.inspect().administrator) throw AuthFailure("Revalide senha e autenticador do SuperAdmin.", 403)
}

/**
 * content receives a copy of "draft" so edits never alter the object kept in serverState. Clearing
 * drafts and invalid flags makes price fields render again from the fresh cents.
 */
private fun accept(result: JSONObject, serverState: MutableState<JSONObject?>, content: MutableState<JSONObject>, dirty: MutableState<Boolean>, invalidPrices: SnapshotStateMap<String, Boolean>, priceDrafts: SnapshotStateMap<String, String>) {
    serverState.value = result
    content.value = JSONObject(result.getJSONObject("draft").toString())
    dirty.value = false
    invalidPrices.clear()
    priceDrafts.clear()
}

/**
 * AuthFailure shows safeMessage, IllegalArgumentException shows its message or an empty string
 * when it has none, and anything else shows a generic text.
 */
private fun reportError(e: Exception, message: MutableState<String>, serverState: MutableState<JSONObject?>, pending: MutableState<AdminMutation?>) {
    message.value =
        when (e) {
            is AuthFailure -> e.safeMessage
            is IllegalArgumentException -> e.message.orEmpty()
            else -> "Não foi possível abrir o Comercial. Tente atualizar novamente ou procure o suporte."
        }
    // On 401 or 403 the server state and pending change are dropped, which hides the editor and
    // the confirmation dialog until a reload succeeds.
    if (e is AuthFailure && e.status in setOf(401, 403)) {
        serverState.value = null
        pending.value = null
    }
}

/**
 * Returns at once; results arrive through the states. A call while busy is ignored, and busy is
 * reset in finally even when loading fails.
 */
internal fun load(scope: CoroutineScope, busy: MutableState<Boolean>, api: CommercialRepository, auth: AuthRepository, invalidPrices: SnapshotStateMap<String, Boolean>, priceDrafts: SnapshotStateMap<String, String>, state: MutableState<JSONObject?>, content: MutableState<JSONObject>, dirty: MutableState<Boolean>, message: MutableState<String>, pending: MutableState<AdminMutation?>) {
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            val data = withContext(Dispatchers.IO) { loadCommercialData(api, auth) }
            // A successful load also clears any earlier error message.
            accept(data, state, content, dirty, invalidPrices, priceDrafts); message.value = ""
        } catch (e: Exception) {
            reportError(e, message, state, pending)
        } finally {
            busy.value = false
        }
    }
}
