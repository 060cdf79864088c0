/*
 * Checks that gate the premium subscription checkout: the three allowed plans, the token and
 * account-id formats, an offer filter, a gate for submitting purchases, and messages for result
 * codes.
 */
package br.com.calvizo.app

object PlayBillingRules {
  const val PRODUCT = "drivemax_premium"
  val plans =
    listOf(
      PlayPlan("premium_monthly", "mensal-prepago", 1, "P1M"),
      PlayPlan("premium_semiannual", "semestral-prepago", 6, "P6M"),
      PlayPlan("premium_annual", "anual-prepago", 12, "P1Y"),
    )

  /**
   * Accepts 8 to 4096 characters with no whitespace and no character below '!'; an empty token
   * fails the length check.
   */
  fun token(value: String) =
    value.length in 8..4096 && value.all { !it.isWhitespace() && it >= '!' }

  /**
   * Only exactly 64 lowercase hex characters pass, so uppercase fails.
   */
  fun account(value: String) = value.matches(Regex("[0-9a-f]{64}"))

  fun expectedPlan(value: PlayPlan) = value in plans

  /**
   * The plan must be in plans, and any non-blank offerId rejects the offer.
   */
  fun acceptsOffer(
    plan: PlayPlan,
    product: String,
    basePlan: String,
    offerId: String?,
    period: String,
    recurrence: Int,
    phases: Int,
    currency: String,
    micros: Long,
  ) = expectedPlan(plan) &&
    product == PRODUCT &&
    basePlan == plan.basePlan &&
    offerId.isNullOrBlank() &&
    period == plan.period &&
    recurrence == 3 &&
    phases == 1 &&
    currency == "BRL" &&
    micros in 1..10_000_000_000

  /**
   * Products must be exactly one entry, and a null purchase accountId never equals the context id.
   */
  fun maySubmit(purchase: PlayPurchase, context: PlayCheckoutContext) =
    purchase.purchased &&
      !purchase.pending &&
      purchase.products == listOf(PRODUCT) &&
      token(purchase.token) &&
      account(context.accountId) &&
      purchase.accountId == context.accountId

  /**
   * Any code without its own case gets the generic retry message.
   */
  fun failure(code: Int) =
    when (code) {
      1 -> "Compra cancelada."
      3 -> "O pagamento pelo Google Play não está disponível neste aparelho."
      4 -> "Este período não está disponível no momento. Atualize os planos."
      7 -> "Este plano já consta na sua conta Google. Toque em Restaurar."
      else -> "Não foi possível conectar ao Google Play. Tente novamente."
    }
}
