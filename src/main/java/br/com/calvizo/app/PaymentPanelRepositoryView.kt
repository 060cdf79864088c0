/*
 * Shows the plans-page payment panel and keeps its orders list in step with PaymentRepository. The
 * compact form only shows the chosen plan and a button that hands control back through
 * onChoosePlan. The full form confirms a plan, starts a checkout on the IO dispatcher and opens it
 * through the opener. It also lists the orders, and can refresh a single order or resume its
 * checkout. Every action goes through perform, which shares the busy and message state, runs the
 * action and then reloads the list, so only one action runs at a time.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The payment panel of the plans page, on PaymentRepository: confirms the plan for selectedMonths,
 * starts (or resumes) its checkout and opens the checkout URL with checkoutOpener, lists the user's
 * orders with their status and refreshes them. The compact form only offers choosing a plan; ordersOnly shows
 * only the orders (Meus pagamentos). The full form also offers the period and the customer's own Pix.
 * Nothing here grants access: a confirmed order only triggers a refresh of the server's access.
 */
@Composable
fun PaymentPanel(
    authRepository: AuthRepository,
    selectedMonths: Int,
    onSuccess: () -> Unit = {},
    checkoutOpener: PaymentCheckoutOpener? = null,
    onFreeBetaSuccess: () -> Unit = {},
    compact: Boolean = false,
    onChoosePlan: () -> Unit = {},
    onSelectMonths: (Int) -> Unit = {},
    ordersOnly: Boolean = false,
) {
    // Any language other than "en" gets the Portuguese text.
    val english = LocalAppLanguage.current == "en"
    // plan is null when selectedMonths has no entry in PaymentRules.plans; both forms then ask the
    // user to choose one.
    val plan = PaymentRules.plans[selectedMonths]
    if (compact) {
        AluminiumCard(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(plan?.let { PaymentRules.labels.getValue(it) } ?: localized(english, "Nenhum plano escolhido", "No plan chosen"))
                DriveMaxOutlinedButton(onChoosePlan, Modifier.fillMaxWidth().testTag("payment_choose_plan")) {
                    Text(localized(english, "Escolher plano", "Choose a plan"))
                }
            }
        }
        // The compact form returns here, before any repository, opener or state is created.
        return
    }
    val context = LocalContext.current
    val repository = remember(authRepository) { PaymentRepository(authRepository) }
    val pix = remember(authRepository) { ManualPixRepository(authRepository) }
    // A launcher is built only when the caller gives no opener, and it is remembered per context.
    val opener = checkoutOpener ?: remember(context) { BrowserCheckoutLauncher(context) }
    // Turns false on dispose; checkout opening and the Pix section read it to tell whether the
    // panel is still shown.
    val active = remember { AtomicBoolean(true) }
    DisposableEffect(opener) {
        onDispose {
            active.set(false)
            // Only the launcher created here is closed; an opener passed in by the caller belongs
            // to the caller.
            if (checkoutOpener == null) (opener as? BrowserCheckoutLauncher)?.close()
        }
    }
    val scope = rememberCoroutineScope()
    var orders by remember(repository) { mutableStateOf<List<PaymentOpenOrder>>(emptyList()) }
    // Keyed on selectedMonths, so choosing another period drops back from the confirm step to
    // Continue.
    var confirming by remember(selectedMonths) { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Owner of the signed-in identity; it is reset to empty whenever a new repository is built.
    var account by remember(repository) { mutableStateOf("") }

    suspend fun load() {
        // identity() runs first, so if it throws, the orders list keeps its previous contents.
        account = withContext(Dispatchers.IO) { repository.identity().owner }
        orders = withContext(Dispatchers.IO) {
            val items = repository.list(administrator = false).getJSONArray("items")
            // Builds one PaymentOpenOrder per element of "items", in server order; an empty array
            // gives an empty list.
            List(items.length()) { items.getJSONObject(it).paymentOpenOrder() }
        }
    }

    // Turns any failure of step into the message rather than letting it escape.
    suspend fun attempt(step: suspend () -> Unit) {
        try {
            step()
        } catch (cancelled: CancellationException) {
            // Rethrown so a cancelled coroutine stops here instead of showing an error and
            // carrying on.
            throw cancelled
        } catch (closed: PaymentCheckoutClosed) {
            // A closed checkout always replaces the message with the text for its order status.
            message = PaymentRules.status(closed.orderStatus, closed.environment)
        } catch (failure: AuthFailure) {
            // Only the first failure is kept: perform clears the message, so a failed reload
            // afterwards does not hide the action's own error.
            if (message.isBlank()) message = failure.safeMessage
        } catch (failure: Exception) {
            if (message.isBlank()) message = localized(english, "Não foi possível concluir. Tente novamente.", "Could not finish. Try again.")
        }
    }

    // Runs one action, shows its failure, and reads the orders again afterwards.
    fun perform(action: suspend () -> Unit) {
        // Taps that arrive while an action runs are ignored, on top of the buttons being disabled.
        if (busy) return
        busy = true
        message = ""
        scope.launch {
            attempt(action)
            // Runs even when the action failed, since attempt catches the failure.
            attempt { load() }
            // Cleared only after both steps, so the buttons stay disabled during the reload as
            // well.
            busy = false
        }
    }

    // The predicate lets the opener check whether the panel is still shown.
    suspend fun open(checkout: PaymentCheckout) = opener.open(checkout) { active.get() }

    // An empty action only loads identity and orders. It runs on first display and again whenever
    // the repository changes.
    LaunchedEffect(repository) { perform {} }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(if (ordersOnly) localized(english, "Meus pagamentos", "My payments") else localized(english, "Pagamento", "Payment"), style = MaterialTheme.typography.headlineSmall)
        if (!ordersOnly) AluminiumCard(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PaymentPeriodChoices(selectedMonths, onSelectMonths)
                if (plan == null) {
                    Text(localized(english, "Escolha um plano para continuar.", "Choose a plan to continue."))
                } else {
                    // The price comes from PaymentRules.cents passed through
                    // CommercialRuntime.cents and is widened to Long for DisplayAmounts.
                    val cents = CommercialRuntime.cents(plan, PaymentRules.cents.getValue(plan).toInt()).toLong()
                    Text(PaymentRules.labels.getValue(plan), style = MaterialTheme.typography.titleMedium)
                    Text(DisplayAmounts.moneyCents(cents))
                    if (!confirming) {
                        DriveMaxButton({ confirming = true }, Modifier.fillMaxWidth().testTag("payment_continue"), enabled = !busy) {
                            Text(localized(english, "Continuar para o pagamento", "Continue to payment"))
                        }
                    } else {
                        Text(localized(english, "Confira o valor na próxima tela antes de pagar.", "Check the amount on the next screen before paying."), style = MaterialTheme.typography.bodySmall)
                        DriveMaxButton({
                            perform {
                                val checkout = withContext(Dispatchers.IO) {
                                    repository.configuration()
                                    // configuration() runs first and its result is unused, but if
                                    // it throws, no checkout is started. Each confirmation sends a
                                    // new random request id for the "production" environment.
                                    repository.startCheckout(PaymentCheckoutRequest(UUID.randomUUID().toString(), plan, repository.identity().owner), "production")
                                }
                                // Reset only after the checkout exists, so a failed start leaves
                                // the confirm buttons up for another try.
                                confirming = false
                                open(checkout)
                            }
                        }, Modifier.fillMaxWidth().testTag("payment_confirm"), enabled = !busy) {
                            Text(localized(english, "Confirmar e pagar", "Confirm and pay"))
                        }
                        DriveMaxOutlinedButton({ confirming = false }, Modifier.fillMaxWidth(), enabled = !busy) {
                            Text(localized(english, "Voltar", "Back"))
                        }
                    }
                }
                // In the full form the progress and error lines sit inside the plan card;
                // ordersOnly shows them under the heading instead.
                if (busy) Text(localized(english, "Atualizando…", "Updating…"), style = MaterialTheme.typography.bodySmall)
                if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
            }
        }
        if (!ordersOnly) ManualPixCustomerSection(pix, selectedMonths, account, active::get)
        if (ordersOnly && busy) Text(localized(english, "Atualizando…", "Updating…"), style = MaterialTheme.typography.bodySmall)
        if (ordersOnly && message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
        Text(localized(english, "Meus pedidos", "My orders"), style = MaterialTheme.typography.titleMedium)
        if (orders.isEmpty()) Text(localized(english, "Nenhum pedido.", "No orders."), style = MaterialTheme.typography.bodySmall)
        orders.forEach { order ->
            AluminiumCard(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Plans with no label fall back to the raw plan value.
                    Text("${PaymentRules.labels[order.plan] ?: order.plan} · ${DisplayAmounts.moneyCents(order.amountCents)}")
                    Text(PaymentRules.status(order.status, order.environment))
                    Text(PaymentRules.accessStatus(order.accessStatus), style = MaterialTheme.typography.bodySmall)
                    Text(PaymentRules.environmentLabel(order.environment), style = MaterialTheme.typography.bodySmall)
                    DriveMaxOutlinedButton({
                        perform {
                            // Fetches the single order; perform then reloads the whole list.
                            val fresh = withContext(Dispatchers.IO) { repository.refresh(order.id) }
                            val status = fresh.optString("status")
                            val environment = fresh.optString("environment")
                            // A forced access refresh is asked for only when the rules require it
                            // for this environment and status; onSuccess is called only when the
                            // order is confirmed.
                            if (PaymentRules.requiresAccessRefresh(environment, status)) EffectiveAccessRuntime.refresh(force = true)
                            if (PaymentPresentationRules.confirmed(status, environment)) onSuccess()
                        }
                    }, enabled = !busy) { Text(localized(english, "Atualizar", "Refresh")) }
                    // The resume button appears only for orders that DirectCheckoutRules allows to
                    // resume.
                    if (DirectCheckoutRules.canResume(order)) {
                        DriveMaxOutlinedButton({
                            perform {
                                open(withContext(Dispatchers.IO) { repository.resume(order.id, repository.identity().owner, order.checkoutMode) })
                            }
                        }, enabled = !busy) { Text(localized(english, "Retomar pagamento", "Resume payment")) }
                    }
                }
            }
        }
        // Runs an empty action, so it only reloads identity and orders.
        DriveMaxOutlinedButton({ perform {} }, Modifier.fillMaxWidth().testTag("payment_refresh"), enabled = !busy) {
            Text(localized(english, "Atualizar pagamentos", "Refresh payments"))
        }
    }
}
