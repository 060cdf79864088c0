/*
 * Decides how a checkout for a plan should start, given the caller's orders: complete with a
 * covering order, create a new one, resume the single open one, or block with a Portuguese message
 * for the user. Checks run in a fixed order, so the first failing check picks the message.
 */
package br.com.calvizo.app

object PaymentCheckoutRouting {
    fun choose(
        orders: List<PaymentOpenOrder>,
        plan: String,
        environment: String,
        now: Long,
        additionalPeriod: Boolean = false
    ): PaymentStartChoice {
        if (!PaymentRules.labels.containsKey(plan) || !PaymentRules.knownEnvironment(environment)) return PaymentStartChoice.Blocked("Atualize os planos antes de continuar.")
        // When additionalPeriod is true this shortcut never fires, so a covering order falls
        // through to the open-order checks instead.
        orders.firstOrNull { it.environment == environment && PaymentQueuePolicy.paidCoverage(it, now) && !additionalPeriod }?.let { return PaymentStartChoice.Completed(it) }
        val closed = setOf("PAID", "REFUNDED", "EXPIRED")
        val active = orders.filter { it.provider == "mercadopago" && it.environment == environment && it.status.uppercase() !in closed }
        if (active.isEmpty()) return PaymentStartChoice.Create
        // Two or more open orders for this environment block rather than guess which one to
        // resume.
        if (active.size != 1) return PaymentStartChoice.Blocked("Há pagamentos que precisam de conferência. Atualize Meus pagamentos antes de continuar.")
        val order = active.single()
        if (PaymentQueuePolicy.expired(order, now)) return PaymentStartChoice.Blocked("Esta tentativa expirou. Atualize seus pagamentos antes de iniciar outro pedido.")
        if (order.plan != plan) return PaymentStartChoice.Blocked("Existe um pagamento de outro período em andamento. Confira-o em Meus pagamentos antes de iniciar outro.")
        if (!PaymentRules.canResumeStatus(order.status)) return PaymentStartChoice.Blocked("Este pagamento aguarda atualização. Toque em Atualizar pagamento antes de continuar.")
        if (!PaymentBrowserCheckoutRules.canResume(order)) return PaymentStartChoice.Blocked("Não foi possível conferir este pedido. Atualize Meus pagamentos antes de continuar.")
        return PaymentStartChoice.Resume(order)
    }
}
