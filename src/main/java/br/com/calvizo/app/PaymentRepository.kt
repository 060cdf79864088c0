/*
 * Maps server JSON into PaymentOpenOrder values and runs payment actions for the signed-in owner
 * through a PaymentTransport. Every request goes through call(), which reads the session before
 * and after and discards results when the owner or administrator rights changed. configuration()
 * records, per owner, which checkout flow applies and whether new checkouts may start. The channel
 * checks and checkout() read that state, so checkout() is refused outside test mode until
 * configuration() succeeds for the same owner. A generation counter that each configuration()
 * bumps makes checkout, resume and startCheckout reject responses that straddled a newer
 * configuration. startCheckout gathers pending attempts and history, then hands them to routing,
 * which leads to checkout() or resume().
 */
package br.com.calvizo.app

import java.util.concurrent.atomic.AtomicLong
import org.json.JSONException
import org.json.JSONObject

/**
 * Missing keys fall back to org.json opt defaults, an empty string or 0. So an absent paid_cents
 * reads as 0, and an absent created_at becomes text that PaymentQueuePolicy cannot parse.
 */
fun JSONObject.paymentOpenOrder(): PaymentOpenOrder =
    PaymentOpenOrder(
        optString("id"),
        optString("plan"),
        optString("provider"),
        optString("environment"),
        optString("status"),
        optString("checkout_url"),
        optLong("amount_cents"),
        optString("created_at"),
        optLong("paid_cents"),
        optLong("refunded_cents"),
        optString("access_status"),
        optString("ends_at"),
        optString("checkout_mode"),
        optString("checkout_id")
    )

/**
 * server_time must be an ISO-8601 string. A number, a missing key or unparseable text yields null
 * and becomes an AuthFailure, so startCheckout routes on the server clock, not the device clock.
 */
@Throws(AuthFailure::class)
fun JSONObject.paymentServerTime(): Long =
    PaymentQueuePolicy.serverTime(opt("server_time"))
        ?: throw AuthFailure(
            "Não foi possível conferir o horário dos pagamentos. Atualize e tente novamente."
        )

/**
 * providerTest switches requests to TEST_EDGE, expects sandbox results and bypasses the production
 * flow checks in the channel tests and checkout().
 */
class PaymentRepository internal constructor(
    private val transport: PaymentTransport,
    private val session: () -> PaymentSession,
    private val externalCheckoutAllowed: () -> Boolean,
    private val providerTest: Boolean = false,
) {
    // Runs in production mode and reads the distribution policy each time a checkout entry point
    // is called.
    constructor(
        transport: PaymentTransport,
        session: () -> PaymentSession,
    ) : this(
        transport,
        session,
        { DistributionPolicy.externalCheckoutAllowed },
        false,
    )

    // The session supplier throws a 401 AuthFailure when no one is signed in, so identity(), and
    // with it every call(), fails before any request is sent.
    constructor(auth: AuthRepository, providerTest: Boolean = false) : this(
        transport = PaymentTransport { path, body -> auth.businessRequest(path, body) },
        session = {
            val view = auth.inspect()
            if (!view.signedIn) throw AuthFailure("Entre na sua conta para consultar pagamentos.", 401)
            PaymentSession(PaymentRules.owner(view.email), view.administrator)
        },
        externalCheckoutAllowed = { DistributionPolicy.externalCheckoutAllowed },
        providerTest = providerTest,
    )

    // Outcome of the last configuration(): the owner it was checked for, the chosen flow
    // (direct_v1, checkout_pro or blank), and whether the server's own mode field named that flow.
    private data class CheckedFlow(
        val owner: String,
        val mode: String,
        val explicitMode: Boolean,
    )

    // Both fields are written only under configurationLock. They are @Volatile because list,
    // refresh and startCheckout read them through dispatcherChannels outside the lock.
    @Volatile private var checkedFlow: CheckedFlow? = null
    // Pairs an owner with whether new checkouts may start. It is set to (owner, false) while
    // configuration is in flight and stays null until configuration first runs.
    @Volatile private var checkoutAvailability: Pair<String, Boolean>? = null
    // checkout, resume and startCheckout capture this value before their requests, and
    // requireGeneration throws if it moved in the meantime.
    private val configurationGeneration = AtomicLong()
    private val configurationLock = Any()

    private val endpoint: String
        get() = if (providerTest) TEST_EDGE else EDGE

    // True when the last configuration for this owner chose direct_v1, whether or not the server
    // named the mode itself.
    private fun directChannels(owner: String): Boolean {
        if (providerTest) return true
        val flow = checkedFlow
        return flow != null && owner == flow.owner && flow.mode == "direct_v1"
    }

    // Stricter than directChannels, because the server must also have named the mode explicitly.
    // When true, list, refresh and startCheckout use the payments endpoint; otherwise list and
    // startCheckout use the RPC paths.
    private fun dispatcherChannels(owner: String): Boolean {
        if (providerTest) return true
        val flow = checkedFlow
        return flow != null &&
            owner == flow.owner &&
            flow.explicitMode &&
            flow.mode in setOf("direct_v1", "checkout_pro")
    }

    private fun requireGeneration(expected: Long) {
        if (configurationGeneration.get() != expected) {
            throw AuthFailure("Atualize os planos antes de continuar.")
        }
    }

    // Calls the session supplier on every use, so each check sees the current sign-in state.
    fun identity(): PaymentSession = session()

    // A sign-out, an account switch or lost administrator rights during the request turns the
    // result into a 403 AuthFailure. A null expectedOwner skips only the pre-check against a
    // caller-validated owner; the before/after owner comparison still applies.
    private fun call(
        path: String,
        body: JSONObject,
        expectedOwner: String? = null,
        administrationRequired: Boolean = false,
    ): JSONObject {
        val before = identity()
        if (
            (expectedOwner != null && before.owner != expectedOwner) ||
            (administrationRequired && !before.administrator)
        ) throw AuthFailure("A sessão mudou. Atualize o acesso antes de continuar.", 403)
        val result = transport.request(path, body)
        val after = identity()
        if (
            before.owner != after.owner ||
            (administrationRequired && !after.administrator)
        ) throw AuthFailure("A sessão mudou. Atualize o acesso antes de continuar.", 403)
        return result
    }

    fun configuration(): JSONObject {
        val owner = identity().owner
        // Clearing the flow and marking checkout unavailable before the request blocks checkout()
        // and the channel choices while the answer is outstanding. The returned generation
        // identifies this attempt.
        val generation = synchronized(configurationLock) {
            checkedFlow = null
            checkoutAvailability = owner to false
            configurationGeneration.incrementAndGet()
        }
        // The request runs outside the lock, so another configuration() can start meanwhile.
        val data = call(
            endpoint,
            JSONObject().put("action", "configuration"),
            owner,
        )
        synchronized(configurationLock) {
            // If another configuration() started meanwhile, this throws, so an older response
            // cannot overwrite the newer state.
            requireGeneration(generation)
            if (!PaymentRules.knownProvider(data.optString("provider"))) {
                throw AuthFailure("Não foi possível confirmar a forma de pagamento. Atualize os planos e tente novamente.")
            }
            if (!PaymentRules.knownEnvironment(data.optString("environment"))) {
                throw AuthFailure("Não foi possível confirmar o tipo de pagamento. Atualize os planos e tente novamente.")
            }
            // Outside test mode, data matching the direct production rules gives direct_v1, and
            // data matching only the hosted rules gives checkout_pro. In test mode only a sandbox
            // response naming direct_v1 qualifies. Anything else gives blank.
            val flowMode = when {
                providerTest &&
                    data.optString("mode") == "direct_v1" &&
                    data.optString("environment") == "sandbox" -> "direct_v1"
                !providerTest && DirectProductionCheckoutRules.configurationMatches(data) -> "direct_v1"
                !providerTest && HostedCheckoutRules.configurationMatches(data) -> "checkout_pro"
                else -> ""
            }
            if (flowMode.isBlank()) data.put("configured", false).put("processor_configured", false)
            // explicitMode is true only when the server's mode string equals the chosen non-blank
            // flow. For example, a hosted match with mode checkout_pro is explicit, so
            // dispatcherChannels accepts it.
            checkedFlow = CheckedFlow(owner, flowMode, data.optString("mode") == flowMode && flowMode.isNotBlank())
            // Outside test mode only the direct flow may start new checkouts. A checkout_pro
            // result keeps its recorded flow for listing but reports configured false.
            if (!providerTest && flowMode != "direct_v1") {
                data.put("configured", false)
            }
            // The configured flag must be the JSON boolean true after the overrides above; a
            // string "true" does not equal true here.
            checkoutAvailability = owner to (data.opt("configured") == true && flowMode.isNotBlank())
        }
        return data
    }

    @Throws(AuthFailure::class, PaymentCheckoutClosed::class, JSONException::class)
    fun checkout(request: PaymentCheckoutRequest): PaymentCheckout {
        requireExternalCheckout()
        require(PaymentRules.validRequest(request.id) && request.plan in PaymentRules.labels && request.owner.isNotBlank())
        data class Options(
            val generation: Long,
            val mode: String,
            val explicitMode: Boolean,
        )
        // The availability test and the mode choice run under the lock, so they see a consistent
        // pair. Outside test mode the owner must hold (owner, true) and a direct flow. In test
        // mode only an explicit (owner, false) blocks, so a repository that was never configured
        // can still create sandbox checkouts.
        val options = synchronized(configurationLock) {
            if (
                checkoutAvailability == request.owner to false ||
                (!providerTest && (
                    checkoutAvailability != request.owner to true || !directChannels(request.owner)
                ))
            ) {
                throw AuthFailure("Novas contratações estão temporariamente indisponíveis. Seus pagamentos anteriores permanecem preservados.")
            }
            // A flow recorded for another owner is ignored, which leaves explicitMode false.
            val flow = checkedFlow?.takeIf { it.owner == request.owner }
            Options(
                configurationGeneration.get(),
                if (directChannels(request.owner)) "direct_v1" else "checkout_pro",
                flow?.explicitMode == true,
            )
        }
        val body = JSONObject()
            .put("action", "checkout")
            .put("plan", request.plan)
            .put("request_id", request.id)
        // The expected mode is sent only when the server itself named that mode during
        // configuration.
        if (!providerTest && options.explicitMode) body.put("expected_mode", options.mode)
        val result = call(endpoint, body, request.owner)
        // This is checked after the request, so a checkout created under superseded configuration
        // is not opened. readCheckout then validates the checkout against the chosen mode.
        requireGeneration(options.generation)
        return readCheckout(result, expectedMode = options.mode)
    }

    // Decides whether to create, resume or refuse a checkout by collecting the owner's pending
    // attempts and first history page and passing them, with server time, to
    // PaymentCheckoutRouting.choose. Paid or refunded pending attempts stop the flow before any
    // new charge.
    fun startCheckout(
        request: PaymentCheckoutRequest,
        environment: String,
        additionalPeriod: Boolean = false,
    ): PaymentCheckout {
        requireExternalCheckout()
        require(PaymentRules.validRequest(request.id) && request.plan in PaymentRules.labels && request.owner.isNotBlank())
        // The caller's environment must match the repository mode: sandbox in test mode,
        // production otherwise.
        val expected = if (providerTest) "sandbox" else "production"
        if (environment != expected) throw AuthFailure("Atualize os planos antes de continuar.")
        // The generation and channel choice are captured once, so every request below uses the
        // same channels; requireGeneration later catches any configuration change.
        val generation = configurationGeneration.get()
        val useDirectChannels = dispatcherChannels(request.owner)

        // Either channel must echo the requested environment and return an items array. More than
        // 10 items, a non-object item, or an item with another environment, another provider or an
        // invalid id aborts the whole read rather than being skipped.
        fun pending(): List<JSONObject> {
            val data = if (useDirectChannels) {
                call(endpoint, JSONObject().put("action", "pending"), request.owner)
            } else {
                call(
                    "/rest/v1/rpc/drivemax_checkout_pending",
                    JSONObject().put("p_environment", environment),
                    request.owner,
                )
            }
            if (data.optString("environment") != environment) {
                throw AuthFailure("Atualize seus pagamentos antes de continuar.")
            }
            val array = data.optJSONArray("items") ?: throw AuthFailure(
                "Não foi possível conferir seus pagamentos. Tente novamente.",
            )
            if (array.length() > 10) {
                throw AuthFailure("Seus pagamentos precisam de conferência antes de continuar.")
            }
            return (0 until array.length()).map {
                val item = array.optJSONObject(it) ?: throw AuthFailure(
                    "Não foi possível conferir seus pagamentos. Tente novamente.",
                )
                if (
                    item.optString("environment") != environment ||
                    item.optString("provider") != "mercadopago" ||
                    !PaymentRules.validRequest(item.optString("id"))
                ) throw AuthFailure("Não foi possível conferir seus pagamentos. Tente novamente.")
                item
            }
        }

        // A pending attempt already PAID or REFUNDED ends the flow with PaymentCheckoutClosed.
        var changed = pending()
        changed.firstOrNull { it.optString("status") in setOf("PAID", "REFUNDED") }?.let {
            throw PaymentCheckoutClosed(it.getString("id"), it.getString("status"), environment)
        }
        // Server-flagged expired READY attempts, except direct checkout references, are refreshed
        // so they are settled before a new attempt starts.
        val expired = changed
            .filter {
                it.optBoolean("expired") &&
                    it.optString("status") == "READY" &&
                    !DirectCheckoutRules.reference(it.paymentOpenOrder())
            }
        expired.forEach {
            // Each refresh must come back EXPIRED. PAID or REFUNDED closes the flow, and any other
            // status stops with a request to check payments first.
            when (val fresh = refresh(it.getString("id"), expectedOwner = request.owner).optString("status")) {
                "EXPIRED" -> Unit
                "PAID", "REFUNDED" ->
                    throw PaymentCheckoutClosed(it.getString("id"), fresh, environment)
                else -> throw AuthFailure(
                    "Este pagamento aguarda conferência. Atualize seus pagamentos antes de iniciar outro.",
                )
            }
        }
        // Refreshing can change pending state, so the list is read again and rechecked for paid
        // attempts.
        if (expired.isNotEmpty()) {
            changed = pending()
        }
        changed.firstOrNull { it.optString("status") in setOf("PAID", "REFUNDED") }?.let {
            throw PaymentCheckoutClosed(it.getString("id"), it.getString("status"), environment)
        }

        // Only the first history page, offset 0, is read, without administrator scope.
        val history = if (useDirectChannels) {
            call(
                endpoint,
                JSONObject()
                    .put("action", "list")
                    .put("administrator", false)
                    .put("offset", 0),
                request.owner,
            )
        } else {
            call(
                "/rest/v1/rpc/drivemax_payment_list",
                JSONObject().put("p_admin", false).put("p_offset", 0),
                request.owner,
            )
        }
        // A response reporting that pending data was unavailable is refused rather than routed on
        // partial data.
        if (history.optBoolean("pending_unavailable")) {
            throw AuthFailure("Não foi possível conferir os pagamentos em andamento. Atualize antes de tentar novamente.")
        }
        val serverTime = history.paymentServerTime()
        val listed = history.optJSONArray("items") ?: throw AuthFailure(
            "Não foi possível conferir seus pagamentos. Tente novamente.",
        )
        val remote = (0 until listed.length()).map {
            (listed.optJSONObject(it) ?: throw AuthFailure(
                "Não foi possível conferir seus pagamentos. Tente novamente.",
            )).paymentOpenOrder()
        }
        // distinctBy keeps the first occurrence, so for a shared id the pending row wins. Example:
        // id A with WAITING in pending and READY in history yields one candidate A with WAITING.
        val candidates = (changed.map { it.paymentOpenOrder() } + remote).distinctBy { it.id }
        // This is checked before routing, so no create or resume starts from data gathered across
        // a configuration change.
        requireGeneration(generation)
        val result = when (
            val choice = PaymentCheckoutRouting.choose(
                candidates,
                request.plan,
                environment,
                serverTime,
                additionalPeriod,
            )
        ) {
            // Create goes through checkout(), which repeats the availability and generation
            // checks.
            PaymentStartChoice.Create -> checkout(request)
            is PaymentStartChoice.Resume -> {
                // Outside test mode a resumable hosted order is not reopened here; the user is
                // pointed to the payment screen instead.
                if (!providerTest && HostedCheckoutRules.canResume(choice.order)) {
                    throw AuthFailure(
                        "Existe um pagamento anterior no Mercado Pago. Abra Meu pagamento para conferir ou retomar esse pedido.",
                    )
                }
                // resume normalizes the stored mode. For example, legacy and blank both become
                // checkout_pro.
                resume(choice.order.id, owner = request.owner, expectedMode = choice.order.checkoutMode)
            }
            is PaymentStartChoice.Completed -> {
                throw PaymentCheckoutClosed(choice.order.id, "PAID", choice.order.environment)
            }
            is PaymentStartChoice.Blocked -> throw AuthFailure(choice.message)
        }
        // Final guard: the opened checkout must be in the environment the caller asked for.
        if (result.environment != environment) {
            throw AuthFailure("O tipo de pagamento mudou. Atualize os planos e confira se a cobrança é real ou de teste antes de continuar.")
        }
        return result
    }

    fun resume(id: String, owner: String, expectedMode: String? = null): PaymentCheckout {
        requireExternalCheckout()
        require(PaymentRules.validRequest(id))
        // Unknown modes fail before any request. A null mode leaves the eligibility check to
        // PaymentBrowserCheckoutRules in readCheckout.
        val normalized = when (expectedMode) {
            null -> null
            "direct_v1" -> "direct_v1"
            "legacy_preference", "legacy", "", "checkout_pro" -> "checkout_pro"
            else -> throw AuthFailure("Não foi possível conferir este pedido. Atualize seus pagamentos.")
        }
        // As in checkout(), the generation is captured before the request and verified after it.
        val generation = configurationGeneration.get()
        val result = call(
            endpoint,
            JSONObject().put("action", "resume").put("id", id),
            owner,
        )
        requireGeneration(generation)
        return readCheckout(result, id, normalized)
    }

    // Validates a checkout response in order: known provider, valid id, environment matching the
    // repository mode, and the expected order id. It then either raises a closed outcome or
    // returns an openable checkout.
    private fun readCheckout(
        result: JSONObject,
        expectedOrder: String? = null,
        expectedMode: String? = null,
    ): PaymentCheckout {
        val order = result.getString("id")
        val environment = result.optString("environment")
        val provider = result.optString("provider")
        if (!PaymentRules.knownProvider(provider)) {
            throw AuthFailure("Não foi possível confirmar a forma de pagamento. Atualize os planos e tente novamente.")
        }
        if (
            !PaymentRules.validRequest(order) || !PaymentRules.knownEnvironment(environment)
        ) throw AuthFailure("Não foi possível confirmar os dados deste pagamento. Atualize seus pagamentos e tente novamente.")
        if (environment != if (providerTest) "sandbox" else "production") {
            throw AuthFailure("Atualize o pagamento antes de continuar.")
        }
        if (expectedOrder != null && order != expectedOrder) {
            throw AuthFailure("Não foi possível conferir este pedido. Atualize seus pagamentos.")
        }
        // A closed response becomes PaymentCheckoutClosed only for PAID, REFUNDED or EXPIRED. Any
        // other closed status is rejected as unrecognized.
        if (result.optBoolean("closed")) {
            val status = result.optString("status")
            if (status !in setOf("PAID", "REFUNDED", "EXPIRED")) {
                throw AuthFailure("Situação de pagamento não reconhecida. Atualize antes de continuar.")
            }
            throw PaymentCheckoutClosed(order, status, environment)
        }
        // org.json may hold amount_cents as Int or Long, and both become Long; for example, 4990
        // as Int gives 4990L. Any other type, or no value, gives null.
        return PaymentCheckout(
            id = order,
            url = result.getString("url"),
            environment = environment,
            amountCents = (result.opt("amount_cents") as? Int)?.toLong()
                ?: result.opt("amount_cents") as? Long,
            provider = provider,
            mode = result.optString("mode"),
        ).also { checkout ->
            val eligible = if (providerTest) {
                // Test mode needs a sandbox direct checkout. Otherwise direct_v1 and checkout_pro
                // use their own rule sets, null uses the browser rules, and any other mode is
                // refused.
                checkout.environment == "sandbox" && DirectCheckoutRules.canOpen(checkout)
            } else when (expectedMode) {
                "direct_v1" -> DirectCheckoutRules.canOpen(checkout)
                "checkout_pro" -> HostedCheckoutRules.canOpen(checkout)
                null -> PaymentBrowserCheckoutRules.canOpen(checkout)
                else -> false
            }
            if (!eligible) {
                throw AuthFailure("Não foi possível abrir este pagamento. Atualize seus pagamentos e tente novamente.")
            }
        }
    }

    // checkout, startCheckout and resume call this first, before any request, and the supplier is
    // read fresh each time.
    private fun requireExternalCheckout() {
        if (!externalCheckoutAllowed()) throw AuthFailure("Compras não estão disponíveis nesta edição.", 403)
    }

    // administrator goes both to the server and to call(), which then requires administrator
    // rights before and after the request.
    fun list(administrator: Boolean, offset: Int = 0): JSONObject {
        require(offset >= 0)
        val owner = identity().owner
        val data = try {
            if (dispatcherChannels(owner)) {
                call(
                    endpoint,
                    JSONObject()
                        .put("action", "list")
                        .put("administrator", administrator)
                        .put("offset", offset),
                    owner,
                    administrator,
                )
            } else call(
                "/rest/v1/rpc/drivemax_payment_list",
                JSONObject().put("p_admin", administrator).put("p_offset", offset),
                owner,
                administrator,
            )
        } catch (failure: AuthFailure) {
            // Only in test mode, and only for 404, 502, 503 or 504, does the list fall back to the
            // RPC path. The fallback result carries pending_unavailable, the flag startCheckout
            // refuses to proceed on. Other failures propagate.
            if (
                !providerTest ||
                failure.status !in setOf(404, 502, 503, 504)
            ) throw failure
            return call(
                "/rest/v1/rpc/drivemax_payment_list",
                JSONObject().put("p_admin", administrator).put("p_offset", offset),
                owner,
                administrator,
            ).put("pending_unavailable", true)
        }
        // This applies to the primary path only, because the fallback returns earlier.
        if (data.optJSONArray("items") == null) {
            throw AuthFailure("Não foi possível consultar seus pagamentos. Atualize e tente novamente.")
        }
        return data
    }

    // With a null expectedOwner the owner is not pinned in advance, though call() still rejects a
    // session change during the request.
    fun refresh(id: String, administrator: Boolean = false, expectedOwner: String? = null): JSONObject {
        require(PaymentRules.validRequest(id))
        val result = call(
            endpoint,
            JSONObject().put("action", "refresh").put("id", id),
            expectedOwner,
            administrator,
        )
        if (!result.optBoolean("ok")) throw AuthFailure("Não foi possível atualizar este pagamento. Tente novamente.")
        val production = "production"
        // The session is read again to choose the validation. The endpoint path must echo exactly
        // the same id, a known provider and the mode's environment.
        if (providerTest || dispatcherChannels(identity().owner)) {
            if (
                result.optString("id") != id ||
                !PaymentRules.knownProvider(result.optString("provider")) ||
                result.optString("environment") != if (providerTest) "sandbox" else production
            ) {
                throw AuthFailure("Não foi possível conferir este pedido. Atualize seus pagamentos.")
            }
            return result
        }
        // RPC responses are checked against a fixed status list, while id and environment are
        // compared only when present.
        val provider = result.optString("provider")
        val status = result.optString("status")
        if (
            !PaymentRules.knownProvider(provider) ||
            status !in setOf(
                "PAID", "REFUNDED", "PARTIALLY_REFUNDED", "REVIEW", "IN_ANALYSIS", "WAITING",
                "READY", "CREATING", "DECLINED", "CANCELED", "EXPIRED", "FAILED",
            ) ||
            (result.has("id") && result.optString("id") != id) ||
            (result.has("environment") && result.optString("environment") != production)
        ) throw AuthFailure("Não foi possível conferir este pedido. Atualize seus pagamentos.")
        // The requested id and production are filled in, so a successful result carries both even
        // when the RPC omitted them.
        return result.put("id", id).put("environment", production)
    }

    // The call sites pick EDGE or TEST_EDGE through endpoint, and they write the two RPC paths out
    // inline.
    companion object {
        const val EDGE = "/functions/v1/drivemax-payments"
        const val TEST_EDGE = "/functions/v1/drivemax-payments-direct"
        const val LIST = "/rest/v1/rpc/drivemax_payment_list"
        const val PENDING = "/rest/v1/rpc/drivemax_checkout_pending"
    }
}
