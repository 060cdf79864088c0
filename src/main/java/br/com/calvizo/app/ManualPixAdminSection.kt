package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID
import kotlinx.coroutines.withContext

@Composable
fun ManualPixAdminSection(
    auth: AuthRepository,
    refreshSignal: String,
    onAuthorizationLost: () -> Unit,
) {
    val repository = remember(auth) { ManualPixAdminRepository(auth) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // When the context is not a LifecycleOwner, `lifecycle` is null and no observer is added.
    // `resumed` then stays false and the section never renders or loads.
    val lifecycleOwner = context as? LifecycleOwner
    val lifecycle = lifecycleOwner?.lifecycle
    var resumed by remember {
        mutableStateOf(lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true)
    }
    var expanded by rememberCollapsedMenu("manual-pix-administrative", auth)
    var revision by remember { mutableIntStateOf(0) }
    var offset by remember { mutableIntStateOf(0) }
    var configured by remember { mutableStateOf(false) }
    var page by remember { mutableStateOf<ManualPixAdminPage?>(null) }
    var supported by remember { mutableStateOf(false) }
    var lookup by remember { mutableStateOf("") }
    var located by remember { mutableStateOf<ManualPixAdminOrder?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var retry by remember { mutableStateOf<ManualPixAdminCommand?>(null) }
    var action by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<ManualPixAdminOrder?>(null) }
    var bankReference by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var checked by remember { mutableStateOf(false) }
    var formError by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    var includeLostOnly by remember { mutableStateOf(false) }
    var reviewRecoveryConfirmed by remember { mutableStateOf(false) }
    // The coroutines read this instead of `revision` so they compare against the latest
    // generation, not the value captured when they were launched.
    val currentRevision by rememberUpdatedState(revision)

    fun clearForm() {
        action = ""
        selected = null
        bankReference = ""
        amount = ""
        checked = false
        formError = ""
        reason = ""
        reviewRecoveryConfirmed = false
    }

    fun fail(error: Exception) {
        message = "Não foi possível concluir a conferência. Atualize antes de repetir uma operação."
        // Authorization failures drop the whole section and report the lost session.
        if (error is AuthFailure && error.status in setOf(401, 403)) {
            page = null
            located = null
            supported = false
            configured = false
            retry = null
            clearForm()
            onAuthorizationLost()
        }
    }

    fun execute(command: ManualPixAdminCommand) {
        // While one request is running, or while the screen is paused, no new command is sent.
        if (busy || !resumed) return
        val requestedRevision = revision
        busy = true
        message = ""
        // `retry` is stored before the request starts, so after a failure the same command can be
        // re-sent from the retry button. It is cleared only when the request succeeds in the same
        // generation.
        retry = command
        // The form is cleared before sending, which closes the dialog and keeps its input from
        // being submitted twice.
        clearForm()
        scope.launch {
            try {
                withContext(Dispatchers.IO) { repository.execute(command) }
                // A newer generation means a pause, a user change or a reload happened while the
                // request ran. The result is then dropped and `retry` is left alone, because the
                // newer step already reset the state.
                if (requestedRevision != currentRevision || !resumed) return@launch
                retry = null
                // Bumping the generation restarts the loading effect, so the list reloads after
                // every successful command.
                revision += 1
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (requestedRevision != currentRevision) return@launch
                fail(error)
            } finally {
                // A stale run never clears `busy`, since that flag now belongs to whichever
                // request or load started the newer generation.
                if (requestedRevision == currentRevision) busy = false
            }
        }
    }

    // Close the management subtree when protected surfaces become inactive, and
    // advance the generation so late results from earlier requests are ignored.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                resumed = false
                page = null
                located = null
                lookup = ""
                supported = false
                configured = false
                clearForm()
                retry = null
                expanded = false
                // The generation is advanced so that any request or load still running discards
                // its result.
                revision += 1
            }
            if (event == Lifecycle.Event.ON_RESUME) {
                resumed = true
                // Resuming advances the generation, which reloads the list that was cleared on
                // pause.
                revision += 1
            }
        }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }

    // Drop all administrative state when the effective user changes.
    DisposableEffect(auth, context) {
        // The user at effect start is the baseline. Only an actual change of userId resets the
        // state, not every notification.
        var owner = EffectiveAccessRuntime.current().userId
        val remove = EffectiveAccessRuntime.observe(context) {
            val next = EffectiveAccessRuntime.current().userId
            if (next != owner) {
                owner = next
                page = null
                located = null
                lookup = ""
                supported = false
                configured = false
                clearForm()
                retry = null
                expanded = false
                revision += 1
            }
        }
        onDispose { remove() }
    }

    // Any key change cancels the running load and starts a new one, so only the newest parameters
    // can populate the page.
    LaunchedEffect(auth, revision, refreshSignal, offset, resumed, includeLostOnly) {
        if (!resumed) return@LaunchedEffect
        val requestedRevision = revision
        busy = true
        // The old orders are hidden while reloading so actions cannot target rows from a previous
        // query.
        page = null
        located = null
        message = ""
        try {
            val loaded = withContext(Dispatchers.IO) {
                // The payee check runs first. Any failure other than 404 aborts the whole load,
                // and the page is not fetched.
                val payeeConfigured = try {
                    repository.configuration()
                } catch (error: Exception) {
                    // A missing payee only means that none is configured yet.
                    if (error is AuthFailure && error.status == 404) false else throw error
                }
                payeeConfigured to repository.list(offset, includeLostOnly)
            }
            // Results are applied only if no pause, user change or command bumped the generation
            // during the IO call.
            if (requestedRevision == currentRevision && resumed) {
                configured = loaded.first
                page = loaded.second
                supported = true
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (requestedRevision == currentRevision) {
                // A 404 means the manual Pix endpoints are unavailable, not that
                // authorization was lost.
                if (error is AuthFailure && error.status == 404) {
                    configured = false
                    supported = false
                    page = null
                } else fail(error)
            }
        } finally {
            if (requestedRevision == currentRevision) busy = false
        }
    }

    // This also suppresses the dialog below, so no operation can start while paused or when the
    // endpoints are unavailable.
    if (!resumed || !supported) return

    RefinedCard {
        TextButton(onClick = { expanded = !expanded }) { Text("Conferência de Pix manual") }
        if (expanded) {
            if (!configured) {
                Text("Recebedor Pix não configurado.", style = MaterialTheme.typography.bodySmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = includeLostOnly,
                    onCheckedChange = {
                        includeLostOnly = it
                        offset = 0
                    },
                )
                Text("Incluir perdidas")
            }
            // A null page, during a load or after an error, renders no rows.
            page?.orders.orEmpty().forEach { order ->
                AdminMoneyLine(order.status, order.amountCents)
                Row {
                    listOf(
                        "confirm" to "Confirmar",
                        "review" to "Comprovante",
                        "lost" to "Perdida",
                        "refund" to "Devolução",
                        "restore" to "Restaurar",
                        "correct" to "Corrigir",
                    ).forEach { (option, label) ->
                        TextButton(
                            enabled = !busy,
                            onClick = {
                                selected = order
                                action = option
                            },
                        ) { Text(label) }
                    }
                }
            }
            retry?.let { command ->
                TextButton(enabled = !busy, onClick = { execute(command) }) { Text("Tentar novamente") }
            }
            if (message.isNotBlank()) {
                Text(
                    message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // The dialog is shown only while both an order and an action are set. `clearForm` closes it by
    // blanking both.
    val pending = selected?.takeIf { action.isNotBlank() }
    if (pending != null) {
        val needsReference = action in setOf("confirm", "refund")
        val lostOrRestore = action in setOf("lost", "restore")
        // Marking an order lost while it is in REVIEW status overrides a previous receipt
        // acknowledgement, so an extra confirmation is required.
        val correctReviewRecovery = action == "lost" && pending.status == "REVIEW"
        // Dismissing is ignored while busy, so the form cannot be cleared under a running request.
        AlertDialog(
            onDismissRequest = { if (!busy) clearForm() },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        formError = when {
                            // The checks run in this order and only the first failure is shown.
                            // For example, an unchecked box hides a missing reason.
                            !checked -> "Confirme a conferência antes de continuar."
                            lostOrRestore && reason.isBlank() -> "Informe o motivo."
                            correctReviewRecovery && !reviewRecoveryConfirmed -> "Confirme a correção do registro anterior."
                            else -> ""
                        }
                        if (formError.isBlank()) {
                            // Any action not listed falls through to a correction. The `action`
                            // strings here must match the button options above.
                            // Each command carries a fresh request id; a retry re-sends the same one.
                            // The rules refuse an order whose status or amounts do not fit the action.
                            val request = UUID.randomUUID().toString()
                            val cents = AdminRules.cents(amount) ?: 0L
                            runCatching {
                                when (action) {
                                    "confirm" -> ManualPixAdminRules.confirm(pending, request, bankReference, cents)
                                    "refund" -> ManualPixAdminRules.refund(pending, request, bankReference, cents)
                                    "review" -> ManualPixAdminRules.review(pending, request)
                                    "lost" -> ManualPixAdminRules.markLost(pending, request, reason, reviewRecoveryConfirmed)
                                    "restore" -> ManualPixAdminRules.restoreLost(pending, request, reason)
                                    else -> ManualPixAdminRules.correct(pending, request)
                                }
                            }.onSuccess { execute(it) }.onFailure { formError = "Confira a referência, o valor e a situação do pedido." }
                        }
                    },
                ) { Text("Confirmar") }
            },
            dismissButton = {
                TextButton(
                    enabled = !busy,
                    onClick = { clearForm() },
                ) { Text("Cancelar") }
            },
            title = {
                Text(
                    when (action) {
                        "confirm" -> "Confirmar crédito bancário"
                        "review" -> "Comprovante recebido"
                        "lost" -> "Marcar perdida/sem comprovante"
                        "refund" -> "Registrar devolução bancária"
                        "restore" -> "Restaurar solicitação"
                        else -> "Corrigir confirmação incorreta"
                    },
                )
            },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        text = when (action) {
                            "confirm" -> "Confirme o crédito no extrato do beneficiário. A confirmação registra o recebimento e libera o período contratado."
                            "review" -> "Registre somente se recebeu e conferiu o comprovante. Esta etapa ainda não libera Premium."
                            "lost" -> "Confira pessoalmente o e-mail de atendimento e o extrato bancário antes de continuar. Use somente se não recebeu comprovante válido nem identificou crédito deste pedido. O aplicativo não consulta sua caixa de e-mail. A solicitação sai dos pendentes, mas o histórico fica preservado; não registra perda financeira nem apaga pagamento."
                            "refund" -> "Registre somente uma devolução já realizada e comprovada no banco. Este botão não envia dinheiro. A devolução integral revoga somente o período deste pedido."
                            "restore" -> "A solicitação volta ao estado anterior registrado na auditoria. Nenhum pagamento ou acesso é confirmado e o QR não recebe novo prazo."
                            else -> "Use somente quando o crédito foi confirmado por engano. O registro original permanece no histórico e o período deste pedido é revogado. Esta ação não devolve dinheiro."
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                    AdminMoneyLine("Valor do plano", pending.amountCents)
                    if (needsReference) {
                        // The length limit is checked before trimming, so an edit longer than 32
                        // characters is rejected whole. A space typed at either end is removed
                        // right away.
                        OutlinedTextField(
                            value = bankReference,
                            onValueChange = { if (it.length <= 32) bankReference = it.trim() },
                            label = { Text("Referência bancária") },
                            singleLine = true,
                        )
                        // Edits longer than 16 characters are rejected rather than truncated.
                        AdminMoneyInputR349(
                            label = if (action == "refund") "Valor já devolvido (R$)" else "Valor creditado (R$)",
                            value = amount,
                            onChange = { if (it.length <= 16) amount = it },
                            maxLength = 16,
                            englishLabel = if (action == "refund") "Amount refunded (BRL)" else "Amount credited (BRL)",
                        )
                    }
                    // This box is separate from the general confirmation at the bottom, and both
                    // must be checked for a REVIEW order being marked lost.
                    if (correctReviewRecovery) {
                        Row(verticalAlignment = Alignment.Top) {
                            Checkbox(
                                checked = reviewRecoveryConfirmed,
                                onCheckedChange = { reviewRecoveryConfirmed = it },
                            )
                            Text(
                                "Confirmo que o registro anterior de recebimento de comprovante precisa ser corrigido; explico o motivo abaixo.",
                            )
                        }
                    }
                    if (lostOrRestore) {
                        // A reason is required only for lost and restore. A paste that would
                        // exceed 300 characters is ignored entirely.
                        OutlinedTextField(
                            value = reason,
                            onValueChange = { if (it.length <= 300) reason = it },
                            label = { Text("Motivo") },
                            minLines = 2,
                        )
                    }
                    Row(verticalAlignment = Alignment.Top) {
                        Checkbox(checked = checked, onCheckedChange = { checked = it })
                        Text(
                            when (action) {
                                "confirm" -> "Conferi o documento e confirmo os dados desta operação."
                                "correct" -> "Confirmo que houve erro na confirmação anterior."
                                "lost" -> "Conferi o e-mail de atendimento e o extrato: não recebi comprovante válido nem identifiquei crédito bancário deste pedido."
                                "restore" -> "Quero retomar a conferência, sem confirmar recebimento."
                                else -> "Conferi o documento e confirmo os dados desta operação."
                            },
                        )
                    }
                    if (formError.isNotBlank()) {
                        Text(
                            formError,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
        )
    }
}
