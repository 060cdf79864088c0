/*
 * Builds the administrator screen for writing notices to users, plus a check that stops admin
 * calls once the account is no longer an administrator. The panel reads and writes every value
 * through AdminMessagesMemory. User searches run through AdminRepository and their results go back
 * through acceptSearch. The review and send buttons pass the draft and the state holders to
 * reviewAdminMessage and dispatchAdminMessage, along with a CampaignRepository. Each draft change
 * goes through edit, which closes the preview, so a change always needs a new review before
 * sending.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The admin calls below run only while the signed-in account is still an administrator. */
fun verifySession(auth: AuthRepository) {
    // inspect() is called each time, so an account that lost the administrator flag gets status
    // 403 even while the panel is still open.
    if (!auth.inspect().administrator) throw AuthFailure("Entre novamente para acessar o painel administrativo.", 403)
}

/**
 * Notices to users, from the Comercial page: recipients (one searched user, the selected ones or
 * everyone), title, text, kind and reason; a preview from the server fixes the recipients and the
 * count, and only that preview is sent. Every field lives in memory, so leaving and reopening the
 * page keeps the draft.
 */
@Composable
fun AdminMessagesPanel(auth: AuthRepository, memory: AdminMessagesMemory) {
    val scope = rememberCoroutineScope()
    // Both repositories are rebuilt only when auth changes, so recompositions reuse the same
    // instances.
    val directory = remember(auth) { AdminRepository(auth) }
    val api = remember(auth) { CampaignRepository(auth) }
    // This is read once per composition, and every control below is enabled or disabled from this
    // value.
    val busy = memory.busy.value
    // Any edit drops the preview, so what is sent is always what was reviewed.
    fun edit(change: () -> Unit) { change(); memory.closePreview() }
    // apply is true only for the Pesquisar button; the page buttons pass false and the target
    // offset. The snapshot is taken before the launch, and acceptSearch receives that same query
    // and offset with the result.
    fun search(apply: Boolean, next: Int) {
        val query = memory.searchSnapshot(apply)
        memory.busy.value = true
        scope.launch {
            try {
                memory.acceptSearch(query, next, withContext(Dispatchers.IO) { searchAdminUsers(directory, query, next, auth) })
            } catch (error: Exception) {
                // The screen shows only an AuthFailure's safeMessage; any other error shows the
                // generic text.
                memory.message.value = (error as? AuthFailure)?.safeMessage ?: "Não foi possível pesquisar usuários."
            } finally {
                memory.busy.value = false
            }
        }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Comunicados aos usuários", style = MaterialTheme.typography.headlineSmall)
        AutoCompleteDropdown("Destinatários", listOf(Triple("one", "Um usuário", ""), Triple("selected", "Usuários selecionados", ""), Triple("all", "Todos os usuários", "")), memory.mode.value, { edit { memory.mode.value = it } }, enabled = !busy)
        if (memory.mode.value != "all") {
            // An edit longer than 100 characters is rejected whole, not trimmed. The query is not
            // part of the draft, so typing here keeps the preview.
            AutoCompleteField("Pesquisar usuário", memory.query.value, Modifier.fillMaxWidth(), enabled = !busy) { if (it.length <= 100) memory.query.value = it }
            AdminSmallAction("Pesquisar", !busy) { search(true, 0) }
            memory.users.value?.admRows("items")?.forEach { user ->
                val id = user.admText("id").ifBlank { user.admText("user_id") }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(id in memory.selected, { checked ->
                        edit {
                            // "one" keeps a single recipient.
                            if (memory.mode.value == "one") memory.selected.clear()
                            // selected maps each id to its e-mail. The keys go to the review as
                            // ids and the values as recipients.
                            if (checked) memory.selected[id] = user.admText("email") else memory.selected.remove(id)
                        }
                    }, enabled = !busy && AdminRules.validId(id))
                    Text(user.admText("email").ifBlank { id })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Pages step by 25 and never go below 0, so from offset 10 the previous page is
                // offset 0.
                AdminSmallAction("Anterior", !busy && memory.offset.intValue > 0) { search(false, (memory.offset.intValue - 25).coerceAtLeast(0)) }
                AdminSmallAction("Próxima", !busy && memory.users.value?.optBoolean("has_more") == true) { search(false, memory.offset.intValue + 25) }
            }
        }
        AutoCompleteField("Título", memory.title.value, Modifier.fillMaxWidth(), enabled = !busy) { value -> edit { memory.title.value = value } }
        AutoCompleteField("Mensagem", memory.body.value, Modifier.fillMaxWidth(), enabled = !busy) { value -> edit { memory.body.value = value } }
        // Switching back to message clears the version, so an update's version is not carried into
        // a plain message.
        AutoCompleteDropdown("Tipo", listOf(Triple("message", "Mensagem", ""), Triple("update", "Atualização do aplicativo", "")), memory.kind.value, { value -> edit { memory.kind.value = value; if (value == "message") memory.version.value = "" } }, enabled = !busy)
        if (memory.kind.value == "update") AutoCompleteField("Versão", memory.version.value, Modifier.fillMaxWidth(), enabled = !busy) { value -> edit { memory.version.value = value } }
        // The length check runs inside edit, so even a rejected 301-character change closes the
        // preview.
        AutoCompleteField("Motivo obrigatório", memory.reason.value, Modifier.fillMaxWidth(), enabled = !busy) { value -> edit { if (value.length <= 300) memory.reason.value = value } }
        // busy is raised before the launch, and this panel does not lower it after the call; the
        // busy holder is passed to reviewAdminMessage. In mode all no ids are sent, but the
        // e-mails of ticked users still go as recipients.
        DriveMaxOutlinedButton({
            memory.busy.value = true
            val recipients = memory.selected.values.toList()
            scope.launch {
                reviewAdminMessage(
                    memory, recipients, api, memory.previewRequest.value, memory.mode.value,
                    if (memory.mode.value == "all") emptyList() else memory.selected.keys.toList(),
                    memory.title.value, memory.body.value, memory.kind.value, memory.version.value, memory.reason.value,
                    memory.theme.value, memory.background.value, memory.attachments.toList(), auth,
                    memory.preview, memory.dispatchRequest, memory.message, memory.busy,
                )
            }
        }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Revisar comunicado") }
        memory.preview.value?.let { preview ->
            Text("Prévia: ${preview.optInt("count")} destinatário(s). ${memory.previewRecipients.value.take(5).joinToString()}", style = MaterialTheme.typography.bodySmall)
            // This sends the preview captured when the button was drawn, not the current fields.
            // Since any edit clears the preview, the two match.
            DriveMaxButton({
                memory.busy.value = true
                scope.launch { dispatchAdminMessage(memory, api, preview, auth, memory.dispatchRequest, memory.message, memory.busy) }
            }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Enviar comunicado") }
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (memory.message.value.isNotBlank()) Text(memory.message.value, style = MaterialTheme.typography.bodySmall)
    }
}
