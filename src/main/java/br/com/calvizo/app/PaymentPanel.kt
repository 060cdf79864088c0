/*
 * Builds the payment screen's state for regular and administrative users, and turns order status
 * into the title, detail and button text that the screen shows. PaymentPanel keeps everything in
 * remembered Compose state: a revision counter, the current payment session, the loaded
 * configuration and order data, and the fields of a pending checkout request. Purchase
 * availability, valid order counts and the visible expiration lane are derived from configuration
 * and data on each recomposition. A LaunchedEffect advances a clock timestamp so that lanes expire
 * on time. Failure handling, checkout closing and checkout opening all change the same shared
 * state, and a bumped revision invalidates checkout guards that were created earlier.
 */
package br.com.calvizo.app

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * A route counts as administrative only when its scope is exactly AccessScope.Administration.
 */
private fun PaymentOverviewRoute.administrator(): Boolean = scope == AccessScope.Administration
private fun PaymentDetailRoute.administrator(): Boolean = scope == AccessScope.Administration

@Composable
fun PaymentPanel(
    api: FirestoreApi,
    authApi: AuthApi,
    preferences: AuthPreferencesBridge,
    localAccessGuard: LocalAccessGuard,
    seedAccessData: JSONObject?,
    refreshAccess: () -> Unit,
    onOpenDashboard: (() -> Unit)? = null,
    onOpenConcessionaires: (() -> Unit)? = null,
    onOpenNotifications: (() -> Unit)? = null,
    checkoutOpener: PaymentCheckoutOpener,
    highlightedPaymentId: String? = null,
    administrator: Boolean = false,
    adminAccessAllowed: () -> Boolean = { true },
    onAdminAuthorization: ((Boolean) -> Unit)? = null
) {
    val activity = LocalContext.current as? Activity
    val scope = rememberCoroutineScope()
    // The owner is captured from the effective user at composition time, so
    // notifyAdminAuthorization can tell whether the user changed since then; it stays null for
    // non-administrators.
    val adminCallbackOwner = if (administrator) {
        PaymentRules.ownerScope(EffectiveAccessRuntime.current().userId, administrator)
    } else {
        null
    }
    var selectedMonths by remember { mutableStateOf<Int?>(null) }
    // Starts at -1 so the checkout guard in open, which needs checkedRevision to equal revision,
    // fails until the current revision is marked as checked.
    var revision by remember { mutableIntStateOf(0) }
    var checkedRevision by remember { mutableIntStateOf(-1) }
    // The summary starts expanded for regular users and collapsed for administrators.
    var summaryExpanded by remember { mutableStateOf(!administrator) }
    // Because this is remembered, the policy is read once for the lifetime of this composition,
    // and later policy changes are not picked up here.
    val purchaseAllowed = remember { DistributionPolicy.purchaseOrchestrationAllowed }
    // The callback is forwarded only when a callback exists and the policy confirms it still
    // belongs to the same administrator, owner and current user, with admin access still allowed.
    fun notifyAdminAuthorization(allowed: Boolean) {
        val current = EffectiveAccessRuntime.current().userId
        if (AdministrativeNavigationPolicy.callbackCurrent(
                administrator,
                adminCallbackOwner,
                current,
                adminAccessAllowed()
            ) && onAdminAuthorization != null
        ) onAdminAuthorization(allowed)
    }
    var identity by remember { mutableStateOf<PaymentSession?>(null) }
    // The default predicate returns false, so the checkout guard in open rejects until a real
    // session check replaces it.
    var manualUiSession by remember { mutableStateOf<() -> Boolean>({ false }) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf("") }
    var configuration by remember { mutableStateOf<JSONObject?>(null) }
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var offset by remember { mutableIntStateOf(0) }
    var checkout by remember { mutableStateOf<PaymentCheckout?>(null) }
    var consultedPayment by remember { mutableStateOf<PaymentDetailSelection?>(null) }
    var confirm by remember { mutableStateOf(false) }
    var additionalPeriod by remember { mutableStateOf(false) }
    var registrationRequired by remember { mutableStateOf(false) }
    var queueNow by remember { mutableStateOf<Long?>(null) }
    var pendingOwner by remember { mutableStateOf("") }
    var pendingPlan by remember { mutableStateOf("") }
    var pendingId by remember { mutableStateOf("") }
    var returnOwner by remember { mutableStateOf("") }
    var returnOrderId by remember { mutableStateOf("") }
    // Without an Activity this falls back to FlowLookup.never(), so the collected value stays at
    // its null initial value.
    val browserPaymentReturn by remember { activity?.browserPaymentReturnFlow() ?: FlowLookup.never() }
        .collectAsState(initial = null)
    val longPaymentRecovery by remember {
        activity?.longPaymentRecoveryFlow() ?: FlowLookup.never()
    }.collectAsState(initial = null)
    val loadingLocale = currentLoadingLocale()
    val periodRules = PaymentRules.paymentPeriods(configuration)
    // This is null when no configured period matches selectedMonths, including when nothing is
    // selected, and a null period makes purchaseAvailable false.
    val period = periodRules.firstOrNull { it.months == selectedMonths }
    val orders = remember(data) { PaymentRules.orders(data) }
    val configuredQueue = PaymentRules.expirationQueue(configuration)?.length ?: 0
    // Only these four statuses count; for example, orders with PENDING, PAID and CANCELED give 2.
    val validOrders = orders.count { PaymentRules.status(it) in listOf("PENDING", "PROCESSING", "PAID", "EXPIRED") }
    val paymentsBlocked = !DistributionPolicy.externalCheckoutAllowed || !PricingVisibilityPolicy.purchaseControlsVisible
    // All conditions must hold. The queue-full flag is set only with a session, a pending
    // registration and a queue of at least 128 entries, while the known order count is passed only
    // when there is no session.
    val purchaseAvailable = purchaseAllowed && period != null && !paymentsBlocked &&
        PaymentRules.expirationAvailable(
            configuration,
            queueCapacityReachedFromLocalData = identity != null && registrationRequired && configuredQueue >= 128,
            knownValidOrderCount = if (identity == null) validOrders else null
        )
    val explicitPaymentStates = setOf("PENDING", "PROCESSING", "EXPIRED", "CANCELED")
    val currentPaymentId = identity?.uid.orEmpty()
    // The latest order is kept only when the session uid is non-blank, that uid owns the order,
    // and its status is explicit; PAID orders are therefore excluded.
    val latestPayment = data?.optJSONObject("latestCreditOrder")
        ?.takeIf {
            currentPaymentId.isNotBlank() && PaymentRules.ownerOfOrder(it) == currentPaymentId
        }
        ?.takeIf { it.optString("status") in explicitPaymentStates }
    // The key combines the latest order id with the hash codes of the latest order and the pending
    // count; any change to it restarts the timer effect below.
    val expiryVisibilityGenerator = remember(data) {
        listOf(
            data?.optString("latestCreditOrderId").orEmpty(),
            data?.opt("latestCreditOrder").hashCode().toString(),
            data?.opt("activePendingOrderCount").hashCode().toString()
        ).joinToString("|")
    }
    // Each tick records the current time and then sleeps until one millisecond after the first
    // active lane expires, clamped to between 1 ms and 60 s. For example, a lane expiring 5000 ms
    // from now gives a 5001 ms wait. With no active lane the loop waits 60 s.
    LaunchedEffect(expiryVisibilityGenerator) {
        while (true) {
            queueNow = System.currentTimeMillis()
            data?.optJSONArray("expirationQueue")?.let(configuration::resolvePaymentExpirationQueue)
                ?.firstActiveExpirationLaneOrNull(queueNow!!)
                ?.let { delay((it.expiresAt + 1L - queueNow!!).coerceIn(1L, 60_000L)) }
                ?: delay(60_000)
        }
    }
    // This recomputes when queueNow advances, and it uses the current time before the first tick
    // has set queueNow.
    val activeLane = remember(data, configuration, queueNow) {
        val now = queueNow ?: System.currentTimeMillis()
        configuration?.resolvePaymentExpirationQueue(data?.optJSONArray("expirationQueue"))
            ?.visibleExpirationLane(data?.optJSONObject("latestCreditOrder"), now)
    }

    // Drops the pending owner, plan and id, the checkout, and both dialog flags together, so no
    // stale request survives.
    fun clearPending() {
        pendingOwner = ""
        pendingPlan = ""
        pendingId = ""
        checkout = null
        confirm = false
        additionalPeriod = false
    }

    // registrationRequired becomes true only for the legal_acceptance_required service code and is
    // reset for any other failure. When authorization is denied, the session, data, configuration
    // and pending request are all discarded, and a denial is reported to the admin callback.
    fun fail(exception: Exception) {
        val auth = exception as? AuthFailure
        registrationRequired = auth?.serviceCode == "legal_acceptance_required"
        error = PaymentAudienceRules.failureMessage(
            safeMessage = auth?.safeMessage
                ?: "Não foi possível conectar ao serviço de pagamentos. Tente novamente.",
            administrator = administrator
        )
        if (AdministrativeNavigationPolicy.authorizationDenied(auth?.status)) {
            identity = null
            data = null
            configuration = null
            clearPending()
            notifyAdminAuthorization(false)
        }
    }

    // The pending request is cleared only when the caller asks for it, and access is refreshed
    // only for non-administrators. Bumping the revision makes any guard captured with the old
    // revision fail.
    fun closed(exception: PaymentCheckoutClosed, clearRequest: Boolean) {
        if (clearRequest) clearPending()
        if (!administrator && PaymentRules.requiresAccessRefresh(exception.environment, exception.orderStatus)) refreshAccess()
        error = ""
        notice = if (exception.orderStatus == "PAID") {
            "Pagamento confirmado. Seu plano será atualizado automaticamente."
        } else {
            "${PaymentRules.status(exception.orderStatus, exception.environment)}. Atualize seus pagamentos antes de continuar."
        }
        revision += 1
    }

    // Sets an error and returns without opening when external checkout is disabled, or when the
    // result is not visible to this audience or not allowed in the browser. Otherwise it records
    // the return owner and order id before handing off.
    suspend fun open(result: PaymentCheckout, owner: String, requestRevision: Int) {
        if (!DistributionPolicy.externalCheckoutAllowed) {
            error = "Compras não estão disponíveis nesta edição."
            return
        }
        if (!PaymentAudienceRules.visible(result.environment, administrator) ||
            !PaymentBrowserCheckoutRules.canOpen(result)
        ) {
            error = "Endereço de pagamento não autorizado."
            return
        }

        returnOwner = owner
        returnOrderId = result.id
        // The checkout may only continue while this request is still the current one and the screen is in front.
        checkoutOpener.open(result) {
            // A null activity passes the finishing and destroyed checks, and a non-lifecycle
            // activity passes the resumed check, because null compares unequal to true and to
            // false.
            revision == requestRevision &&
                checkedRevision == revision &&
                identity?.owner == owner &&
                manualUiSession() &&
                activity?.isFinishing != true &&
                activity?.isDestroyed != true &&
                (activity as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) != false
        }
    }

}

/**
 * Unknown statuses share "Não concluído" with EXPIRED, and refunds share their text with
 * chargebacks.
 */
internal fun paymentStatusTitle(order: PaymentOrder): String = when (PaymentRules.status(order)) {
    "PENDING" -> "Aguardando pagamento"
    "PROCESSING" -> "Processando pagamento"
    "PAID" -> "Pagamento confirmado"
    "EXPIRED" -> "Não concluído"
    "CANCELED" -> "Cancelado"
    "AWAITING_CONFIRMATION" -> "Conclua a compra"
    "REFUNDED" -> "Estornado"
    "CHARGED_BACK" -> "Estornado"
    else -> "Não concluído"
}

internal fun paymentStatusDetail(order: PaymentOrder): String {
    // The original amount is shown when present, with the amount due as the fallback.
    val amount = PaymentRules.formatCurrency(order.originalAmountCents ?: order.amountDueCents)
    // One month gives "1 mês" and any other count uses the plural, for example "3 meses".
    val plan = "${order.months} ${if (order.months == 1) "mês" else "meses"}"
    val charged = order.amountDueCents?.let(PaymentRules::formatCurrency)
    val proration = order.proratedCreditCents?.let(PaymentRules::formatCurrency)
    // Levels of zero or below produce no mobility phrase. Level 5 or above, 3 to 4, and 1 to 2
    // each pick a different phrase; for example, level 2 gets the last one.
    val movement = order.plusSnapshot?.movementLevel?.takeIf { it > 0 }
    val mobility = movement?.let { level ->
        when {
            level >= 5 -> "levando você a todos os lugares"
            level in 3..4 -> "levando você com mais facilidade"
            else -> "ajudando você a sair do parado, sem carro, com menos custo"
        }
    }
    // Each status uses the plain amount-per-plan text when there is no proration and the
    // charged-and-credit text otherwise, then appends that status's mobility phrase.
    return when (PaymentRules.status(order)) {
        "PENDING", "PROCESSING" -> buildString {
            if (proration == null) {
                append("$amount por $plan")
            } else {
                append("Cobrado: $charged. Os $proration do plano anterior serão usados na renovação")
            }
            if (mobility != null) append(". Você segue com Plus, $mobility")
        }
        "PAID" -> buildString {
            if (proration == null) {
                append("Confirmado: $amount por $plan")
            } else {
                append("Total: $amount. Cobrado: $charged. Créditos: $proration")
            }
            if (mobility != null) append(". Seu pagamento manteve Plus para você, $mobility")
        }
        "EXPIRED", "AWAITING_CONFIRMATION" -> buildString {
            if (proration == null) {
                append("$amount por $plan. Sua conta segue abaixo, pronta para sua próxima tentativa")
            } else {
                append("Cobrado: $charged. Os $proration continuam disponíveis para a renovação")
            }
            if (mobility != null) append(". O Plus continua à sua disposição para mobilidade mais leve")
        }
        "REFUNDED", "CHARGED_BACK" -> "Estornado: $amount por $plan"
        else -> "$amount por $plan"
    }
}

/**
 * A non-editable recovery always reads "Pix indisponível". Fewer than 7 days, including negative
 * values, gives "Amanhã"; exactly 7 adds the weekday with "de manhã"; more than 7 omits the time
 * of day.
 */
internal fun paymentRecoveryLabel(days: Long, editable: Boolean): String {
    if (!editable) return "Pix indisponível"
    return when {
        days < 7 -> "Revise Amanhã de manhã"
        days == 7L -> "Revise ${LongitudinalPresentation.weekdayDayMonth(days)} de manhã"
        else -> "Revise ${LongitudinalPresentation.weekdayDayMonth(days)}"
    }
}

/**
 * A z-index of 10 draws the highlighted item above its siblings.
 */
internal fun Modifier.paymentHighlight(): Modifier = this.zIndex(10f)

@Composable
internal fun PaymentActionButtons(
    order: PaymentOrder,
    recoveryEditable: Boolean,
    recoveryAfterDays: Long,
    onPrimary: () -> Unit,
    onSecondary: (Boolean) -> Unit
) {
    val layout = currentDriveMaxLayout()
    // This reads order.status directly; EXPIRED and CANCELED offer a redo, and every other status
    // offers to continue.
    val actionLabel = when (order.status) {
        "EXPIRED", "CANCELED" -> "Refazer Pix"
        "AWAITING_CONFIRMATION" -> "Finalizar compra"
        else -> "Continuar Pix"
    }
    // The first match wins. For example, an EXPIRED order with 0 days gets "Revisar depois", and a
    // PENDING order with 0 days gets "Revisar amanhã" even when recovery is editable.
    val secondariesLabel = when {
        order.status in setOf("EXPIRED", "CANCELED") -> "Revisar depois"
        recoveryAfterDays == 0L -> "Revisar amanhã"
        recoveryEditable -> "Ver atrasados"
        else -> "Atrasados"
    }
    // Both buttons are defined once and placed in a Row or a Column by layout. The secondary
    // callback receives true when the order has no amount due.
    val actions: @Composable () -> Unit = {
        createPaymentAction(actionLabel, onPrimary, Modifier.authActionModifier(layout, primary = true))
        createPaymentAction(
            secondariesLabel,
            { onSecondary(order.amountDueCents == null) },
            Modifier.authActionModifier(layout, primary = false).paymentGuide("recovery_secondary")
        )
    }
    if (layout.authButtonsSingleLine) Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(layout.authActionSpacing)
    ) { actions() } else Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) { actions() }
}
