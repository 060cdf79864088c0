package br.com.calvizo.app

/** Exact trust and handoff rules for the direct checkout URL. */
object DirectCheckoutRules {
    const val MODE = "direct_v1"
    const val BASE_URL =
        "https://checkout.example/app/pagamento/"
    const val PRODUCTION_BASE_URL =
        "https://checkout.example/app/pagamento-direto/"

    /**
     * Fragment format: a hex UUID, a dot, then exactly 43 characters of [A-Za-z0-9_-].
     */
    private val capability = Regex(
        "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}" +
            "\\.[A-Za-z0-9_-]{43}"
    )

    /** Only URLs on the environment's base with a capability fragment are accepted. */
    fun sessionUrl(url: String, environment: String = "sandbox"): Boolean {
        // Unknown environments are rejected before the URL is inspected.
        val expectedBase = when (environment) {
            "sandbox" -> BASE_URL
            "production" -> PRODUCTION_BASE_URL
            else -> return false
        }
        // The fragment must follow the base directly; matches() requires the whole remainder to
        // fit, so extra text fails.
        if (!url.startsWith("$expectedBase#")) return false
        return capability.matches(url.removePrefix("$expectedBase#"))
    }

    fun canOpen(checkout: PaymentCheckout) =
        checkout.mode == MODE &&
            checkout.provider == "mercadopago" &&
            PaymentRules.knownEnvironment(checkout.environment) &&
            PaymentRules.validRequest(checkout.id) &&
            checkout.amountCents in 1L..1_000_000L &&
            sessionUrl(checkout.url, checkout.environment)

    /** Whether the order references an app-created direct checkout. */
    fun reference(order: PaymentOpenOrder) =
        order.checkoutMode == MODE &&
            order.provider == "mercadopago" &&
            PaymentRules.knownEnvironment(order.environment) &&
            PaymentRules.validRequest(order.id) &&
            order.checkoutId == "MPDIRECT_${order.id}" &&
            order.url == BASE_URL

    /** Whether a direct order with a known plan and resumable status can receive a new session. */
    fun canResume(order: PaymentOpenOrder) =
        reference(order) &&
            order.plan in PaymentRules.labels &&
            order.amountCents in 1L..1_000_000L &&
            PaymentRules.canResumeStatus(order.status)
}
