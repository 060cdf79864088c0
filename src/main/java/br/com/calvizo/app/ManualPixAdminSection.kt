/*
 * Runs the administrator screen for manual Pix orders: it loads whether a payee is configured
 * along with one page of orders, passes its state to ManualPixAdminColumnContent inside a
 * RefinedCard, and shows a dialog that builds a command through ManualPixAdminRules and sends it
 * with execute. All screen state lives in remembered MutableState objects, which are handed to the
 * top-level helpers clearForm, fail and execute. The integer revision acts as a generation number.
 * Pausing, resuming, a change of user and a successful command each increase it, which restarts
 * the load effect. Any request that finishes after revision has moved on writes nothing back.
 * Loading and commands run only while the screen is resumed.
 */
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID
import kotlinx.coroutines.withContext

/**
 * Hides itself entirely until a load has succeeded. refreshSignal has no use here except as a key
 * of the load effect, so any change to its text forces a reload. onAuthorizationLost is called
 * after 401 or 403 answers, once the section's state has been cleared.
 */
@Composable
fun ManualPixAdminSection(
    auth: AuthRepository,
    refreshSignal: String,
    onAuthorizationLost: () -> Unit,
) {
    // Builds the repository again only when auth changes, so a new session never reuses the
    // previous client.
    val repository = remember(auth) { ManualPixAdminRepository(auth) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // If the context is not a LifecycleOwner, lifecycle is null. Then no observer is registered
    // and resumed keeps its initial false, so the load never runs and the section stays hidden.
    val lifecycleOwner = context as? LifecycleOwner
    val lifecycle = lifecycleOwner?.lifecycle
    // Read once, on first composition, from the lifecycle's current state; after that only the
    // observer below changes it.
    val resumedState = remember {
        mutableStateOf(lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true)
    }
    var resumed by resumedState
    val expandedState = rememberCollapsedMenu("manual-pix-administrative", auth)
    var expanded by expandedState
    // Each load or command captures this value when it starts. It applies its result only if the
    // value is still the same when the result arrives.
    val revisionState = remember { mutableIntStateOf(0) }
    var revision by revisionState
    // Paging offset passed to repository.list; changing it is a key of the load effect and starts
    // a reload.
    val offsetState = remember { mutableIntStateOf(0) }
    var offset by offsetState
    val configuredState = remember { mutableStateOf(false) }
    var configured by configuredState
    val pageState = remember { mutableStateOf<ManualPixAdminPage?>(null) }
    var page by pageState
    val supportedState = remember { mutableStateOf(false) }
    var supported by supportedState
    val lookupState = remember { mutableStateOf("") }
    var lookup by lookupState
    val locatedState = remember { mutableStateOf<ManualPixAdminOrder?>(null) }
    var located by locatedState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    // Last command sent. It is set before sending and survives a failure. A confirmed success, a
    // pause, a change of user or an authorization failure clears it.
    val retryState = remember { mutableStateOf<ManualPixAdminCommand?>(null) }
    var retry by retryState
    val actionState = remember { mutableStateOf("") }
    var action by actionState
    val selectedState = remember { mutableStateOf<ManualPixAdminOrder?>(null) }
    var selected by selectedState
    val bankReferenceState = remember { mutableStateOf("") }
    var bankReference by bankReferenceState
    val amountState = remember { mutableStateOf("") }
    var amount by amountState
    val checkedState = remember { mutableStateOf(false) }
    var checked by checkedState
    val formErrorState = remember { mutableStateOf("") }
    var formError by formErrorState
    val reasonState = remember { mutableStateOf("") }
    var reason by reasonState
    val includeLostState = remember { mutableStateOf(false) }
    var includeLostOnly by includeLostState
    val reviewRecoveryState = remember { mutableStateOf(false) }
    var reviewRecoveryConfirmed by reviewRecoveryState
    // Coroutines started earlier read this State to see the latest composed revision instead of
    // the value they captured. A stale request therefore recognises itself by comparing
    // requestedRevision against it.
    val currentRevisionState = rememberUpdatedState(revision)
    val currentRevision by currentRevisionState

    // The three local functions only bind this composable's state into the top-level helpers, so
    // callers below need just the varying argument.
    fun clearForm() = clearForm(actionState, selectedState, bankReferenceState, amountState, checkedState, formErrorState, reasonState, reviewRecoveryState)

    fun fail(error: Exception) = fail(onAuthorizationLost, messageState, pageState, locatedState, supportedState, configuredState, retryState, actionState, selectedState, bankReferenceState, amountState, checkedState, formErrorState, reasonState, reviewRecoveryState, error)

    fun execute(command: ManualPixAdminCommand) = execute(scope, busyState, resumedState, revisionState, messageState, retryState, actionState, selectedState, bankReferenceState, amountState, checkedState, formErrorState, reasonState, reviewRecoveryState, repository, currentRevisionState, onAuthorizationLost, pageState, locatedState, supportedState, configuredState, command)

    // Close the management subtree when protected surfaces become inactive, and
    // advance the generation so late results from earlier requests are ignored.
    DisposableEffect(lifecycle) {
        // On pause it wipes orders, lookup, form and retry and collapses the menu, so no
        // administrative data stays on screen while inactive. On resume it only marks the screen
        // resumed; the load effect then refetches because resumed and revision are among its keys.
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
                // Example: a load starts at revision 3 and the screen pauses, so revision becomes
                // 4. When the load returns, 3 differs from 4 and its page is dropped.
                revision += 1
            }
            if (event == Lifecycle.Event.ON_RESUME) {
                resumed = true
                revision += 1
            }
        }
        lifecycle?.addObserver(observer)
        // Runs when lifecycle changes or the section leaves composition, so no observer from an
        // earlier lifecycle keeps writing into this state.
        onDispose { lifecycle?.removeObserver(observer) }
    }

    // Drop all administrative state when the effective user changes.
    DisposableEffect(auth, context) {
        // Captures the user at the moment the effect starts; the callback compares each later
        // notification against it.
        var owner = EffectiveAccessRuntime.current().userId
        val remove = EffectiveAccessRuntime.observe(context) {
            val next = EffectiveAccessRuntime.current().userId
            // Only a real change of userId resets the section; repeated notifications for the same
            // user leave the state untouched.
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
        // observe returns its own unregister function, which is called here.
        onDispose { remove() }
    }

    // A change in any key cancels the running load (its coroutine gets a CancellationException)
    // and starts a fresh one.
    LaunchedEffect(auth, revision, refreshSignal, offset, resumed, includeLostOnly) {
        // While paused, nothing is fetched and busy is not touched.
        if (!resumed) return@LaunchedEffect
        val requestedRevision = revision
        busy = true
        // Clears the previous page and lookup result first, so old orders are not shown while the
        // new ones load.
        page = null
        located = null
        message = ""
        try {
            val loaded = withContext(Dispatchers.IO) {
                // A configuration error other than 404 skips the list call and reaches the outer
                // catch.
                val payeeConfigured = try {
                    repository.configuration()
                } catch (error: Exception) {
                    // A missing payee only means that none is configured yet.
                    if (error is AuthFailure && error.status == 404) false else throw error
                }
                // The list is fetched only after configuration answered, or after a 404 was read
                // as not configured.
                payeeConfigured to repository.list(offset, includeLostOnly)
            }
            // Also checks resumed, because a pause may arrive after the revision was captured but
            // before the composition that updates currentRevision.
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
                    // Example: if list answers 404, supported becomes false and the section
                    // disappears at the early return below, without signalling lost authorization.
                    configured = false
                    supported = false
                    page = null
                } else fail(error)
            }
        } finally {
            // When a newer generation is running, it owns busy; only the request that is still
            // current switches it off.
            if (requestedRevision == currentRevision) busy = false
        }
    }

    // Neither the card nor the dialog is composed until a load of the current generation has
    // marked the endpoints supported.
    if (!resumed || !supported) return

    RefinedCard {
        ManualPixAdminColumnContent(expandedState, scope, repository, currentRevisionState, onAuthorizationLost, includeLostState, offsetState, revisionState, busyState, configuredState, messageState, retryState, resumedState, actionState, selectedState, bankReferenceState, amountState, checkedState, formErrorState, reasonState, reviewRecoveryState, pageState, locatedState, supportedState, lookupState)
    }

    // The dialog is open only while an order is selected and an action is named. clearForm empties
    // both, which closes it.
    val pending = selected?.takeIf { action.isNotBlank() }
    if (pending != null) {
        // Confirming and refunding ask for a bank reference and an amount. Marking lost and
        // restoring ask for a written reason instead.
        val needsReference = action in setOf("confirm", "refund")
        val lostOrRestore = action in setOf("lost", "restore")
        // Marking an order lost while it is in REVIEW needs an extra checkbox, whose value is
        // passed to markLost.
        val correctReviewRecovery = action == "lost" && pending.status == "REVIEW"
        AlertDialog(
            onDismissRequest = { if (!busy) clearForm() },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        formError = when {
                            // Rules are checked in order and the first that fails sets the
                            // message. With the main checkbox unticked, no other message appears.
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
                            // When the amount text does not parse, 0 is passed and the rules
                            // decide whether that is acceptable.
                            val cents = AdminRules.cents(amount) ?: 0L
                            // A refusal from the rules only sets a generic form error and keeps
                            // the dialog open with its values. A built command goes to execute,
                            // which closes the dialog at once.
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
                    // Each action shows its own explanation; any action not matched, including the
                    // correction, gets the final text.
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
                    // Shows the plan's amount so the administrator can compare it with the amount
                    // credited or refunded entered below.
                    AdminMoneyLine("Valor do plano", pending.amountCents)
                    if (needsReference) {
                        // Spaces at either end are stripped on every edit. Input longer than 32
                        // characters is refused, not cut, so the field keeps its previous text.
                        OutlinedTextField(
                            value = bankReference,
                            onValueChange = { if (it.length <= 32) bankReference = it.trim() },
                            label = { Text("Referência bancária") },
                            singleLine = true,
                        )
                        // Length is capped at 16 both in onChange and through maxLength; the
                        // English label follows the same refund or credit choice.
                        AdminMoneyInputR349(
                            label = if (action == "refund") "Valor já devolvido (R$)" else "Valor creditado (R$)",
                            value = amount,
                            onChange = { if (it.length <= 16) amount = it },
                            maxLength = 16,
                            englishLabel = if (action == "refund") "Amount refunded (BRL)" else "Amount credited (BRL)",
                        )
                    }
                    // Shown only for the REVIEW-to-lost case. Without it ticked, validation stops
                    // with its own message.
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
                    // Up to 300 characters; a blank reason blocks both marking lost and restoring.
                    if (lostOrRestore) {
                        OutlinedTextField(
                            value = reason,
                            onValueChange = { if (it.length <= 300) reason = it },
                            label = { Text("Motivo") },
                            minLines = 2,
                        )
                    }
                    Row(verticalAlignment = Alignment.Top) {
                        Checkbox(checked = checked, onCheckedChange = { checked = it })
                        // The correction label is picked by the literal correct, while the command
                        // and the title treat every unmatched action as a correction.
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
                    // Errors stay inside the dialog; failures of the request itself go to message
                    // after the dialog has closed.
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

/**
 * Resets only the dialog's fields and selection. Because selected becomes null and action empty,
 * the dialog closes. Orders, message and retry are left as they are.
 */
private fun clearForm(action: MutableState<String>, selected: MutableState<ManualPixAdminOrder?>, bankReference: MutableState<String>, amount: MutableState<String>, checked: MutableState<Boolean>, formError: MutableState<String>, reason: MutableState<String>, reviewCorrection: MutableState<Boolean>) {
    action.value = ""
    selected.value = null
    bankReference.value = ""
    amount.value = ""
    checked.value = false
    formError.value = ""
    reason.value = ""
    reviewCorrection.value = false
}

/**
 * Always sets the generic message. Only 401 and 403 also clear orders, support flags, retry and
 * form, and then call onAuthorizationLost. Any other error leaves the loaded page on screen.
 */
internal fun fail(onAuthorizationLost: () -> Unit, message: MutableState<String>, page: MutableState<ManualPixAdminPage?>, located: MutableState<ManualPixAdminOrder?>, supported: MutableState<Boolean>, configured: MutableState<Boolean>, retry: MutableState<ManualPixAdminCommand?>, action: MutableState<String>, selected: MutableState<ManualPixAdminOrder?>, bankReference: MutableState<String>, amount: MutableState<String>, checked: MutableState<Boolean>, formError: MutableState<String>, reason: MutableState<String>, reviewCorrection: MutableState<Boolean>, error: Exception) {
    message.value = "Não foi possível concluir a conferência. Atualize antes de repetir uma operação."
    // Authorization failures drop the whole section and report the lost session.
    if (error is AuthFailure && error.status in setOf(401, 403)) {
        page.value = null
        located.value = null
        supported.value = false
        configured.value = false
        retry.value = null
        clearForm(action, selected, bankReference, amount, checked, formError, reason, reviewCorrection)
        onAuthorizationLost()
    }
}

/**
 * Sends one command in the background and, on success, raises revision so the load effect
 * refetches the list. A request whose revision is no longer current is ignored.
 */
internal fun execute(scope: CoroutineScope, busy: MutableState<Boolean>, resumed: MutableState<Boolean>, revision: MutableIntState, message: MutableState<String>, retry: MutableState<ManualPixAdminCommand?>, action: MutableState<String>, selected: MutableState<ManualPixAdminOrder?>, bankReference: MutableState<String>, amount: MutableState<String>, checked: MutableState<Boolean>, formError: MutableState<String>, reason: MutableState<String>, reviewCorrection: MutableState<Boolean>, repository: ManualPixAdminRepository, currentRevision: State<Int>, onAuthorizationLost: () -> Unit, page: MutableState<ManualPixAdminPage?>, located: MutableState<ManualPixAdminOrder?>, supported: MutableState<Boolean>, configured: MutableState<Boolean>, command: ManualPixAdminCommand) {
    // A tap while a load or another command is running, or while paused, is dropped, so a double
    // tap sends the command only once.
    if (busy.value || !resumed.value) return
    val requestedRevision = revision.intValue
    busy.value = true
    message.value = ""
    // Stored before sending, so the command stays available if the request fails.
    retry.value = command
    // Closes the dialog before the result is known; entered values are not kept for a failed
    // attempt.
    clearForm(action, selected, bankReference, amount, checked, formError, reason, reviewCorrection)
    scope.launch {
        try {
            withContext(Dispatchers.IO) { repository.execute(command) }
            // A result that arrives after a pause or a newer generation changes nothing: retry
            // stays set and no reload starts.
            if (requestedRevision != currentRevision.value || !resumed.value) return@launch
            retry.value = null
            // Raising revision changes a key of the load effect, so the list reloads with the
            // updated order status.
            revision.intValue += 1
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A stale failure is dropped silently, without a message or a session check.
            if (requestedRevision != currentRevision.value) return@launch
            fail(onAuthorizationLost, message, page, located, supported, configured, retry, action, selected, bankReference, amount, checked, formError, reason, reviewCorrection, error)
        } finally {
            // As in the load effect, only a request that is still current clears busy.
            if (requestedRevision == currentRevision.value) busy.value = false
        }
    }
}
