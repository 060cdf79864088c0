/*
 * Holds the rules for one payment provider: plan ids keyed by months, with their labels and prices
 * in cents, checks for provider, environment, request ids and checkout URLs, and Portuguese texts
 * for statuses. Checks return false instead of throwing. The environment decides which hosts are
 * accepted and whether texts keep their test wording.
 */
package br.com.calvizo.app

import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

object PaymentRules {
    const val PROVIDER = "mercadopago"

    val plans = mapOf(
        1 to "premium_monthly",
        6 to "premium_semiannual",
        12 to "premium_annual"
    )

    val labels = mapOf(
        "premium_monthly" to "Premium mensal",
        "premium_semiannual" to "Premium semestral",
        "premium_annual" to "Premium anual"
    )

    /**
     * Prices scale with months at 790 per month, so 6 × 790 = 4740 and 12 × 790 = 9480.
     */
    val cents = mapOf(
        "premium_monthly" to 790L,
        "premium_semiannual" to 4_740L,
        "premium_annual" to 9_480L
    )

    /**
     * Environment must match exactly, but status is compared in upper case, so "paid" in
     * production gives true and any status in sandbox gives false.
     */
    fun requiresAccessRefresh(environment: String, status: String): Boolean =
        environment == "production" && status.uppercase() in setOf("PAID", "REFUNDED", "PARTIALLY_REFUNDED", "REVIEW")

    fun knownProvider(provider: String) = provider == PROVIDER
    fun knownEnvironment(environment: String) = environment in setOf("sandbox", "production")

    fun environmentLabel(environment: String) = when (environment) {
        "sandbox" -> "Teste · sem cobrança real"
        "production" -> "Pagamento real"
        else -> "Tipo de pagamento não confirmado"
    }

    fun owner(email: String) = MessageDigest.getInstance("SHA-256")
        .digest(email.trim().lowercase().toByteArray())
        .joinToString("") { "%02x".format(it) }

    fun allowedUrl(url: String, environment: String, provider: String = PROVIDER): Boolean {
        if (!knownProvider(provider) || !knownEnvironment(environment) || url.length !in 1..4_096 || url.any { it.isWhitespace() || it.code < 32 }) return false
        val hosts = if (environment == "production") setOf("www.mercadopago.com.br", "mercadopago.com.br")
        else setOf("sandbox.mercadopago.com.br", "www.mercadopago.com.br", "mercadopago.com.br")
        return runCatching {
            val uri = URI(url)
            // singleOrNull gives null when pref_id is missing or repeated, which makes the pattern
            // check below false.
            val prefId = uri.rawQuery?.split("&")
                ?.filter { it.startsWith("pref_id=") }
                ?.singleOrNull()
                ?.removePrefix("pref_id=")
            // Port -1 means no port was written, so only an empty port or 443 passes; URI parse
            // errors become false through getOrDefault.
            uri.rawPath in setOf("/checkout/v1/redirect", "/checkout/start") &&
                prefId?.matches(Regex("[A-Za-z0-9_-]{1,200}")) == true &&
                uri.scheme.equals("https", true) &&
                uri.host?.lowercase() in hosts &&
                uri.rawUserInfo == null &&
                uri.rawFragment == null &&
                uri.port in setOf(-1, 443)
        }.getOrDefault(false)
    }

    fun validRequest(id: String) = runCatching {
        // The round-trip rejects forms that fromString accepts but does not print back the same
        // way, ignoring letter case.
        UUID.fromString(id).toString().equals(id, true)
    }.getOrDefault(false)

    /**
     * Matching ignores case. An unknown environment overrides every text, and production removes "
     * de teste", so "Pagamento de teste confirmado" becomes "Pagamento confirmado".
     */
    fun status(value: String, environment: String = "sandbox") = when (value.lowercase()) {
        "created", "creating", "ready", "pending", "waiting", "waiting_payment", "active" ->
            if (value.lowercase() == "ready") "Checkout de teste pronto para pagamento" else "Aguardando pagamento de teste"
        "in_review", "review", "in_analysis" -> "Pagamento de teste em análise"
        "paid" -> "Pagamento de teste confirmado"
        "refunded" -> "Pagamento de teste devolvido"
        "partially_refunded" -> "Devolução parcial de teste"
        "declined", "denied" -> "Recusado"
        "cancelled", "canceled", "inactive" -> "Cancelado"
        "expired" -> "Expirado"
        "failed", "error" -> "Falha na operação de teste"
        else -> "Situação aguardando atualização"
    }.let { if (!knownEnvironment(environment)) "Situação do pagamento não confirmada" else if (environment == "sandbox") it else it.replace(" de teste", "") }

    /**
     * Unlike status, matching here is case-sensitive, so "Active" falls to the default.
     */
    fun accessStatus(value: String) = when (value) {
        "active" -> "Premium vigente"
        "scheduled" -> "Premium agendado"
        "expired" -> "Vigência encerrada"
        "review" -> "Acesso em análise"
        "revoked" -> "Acesso deste pagamento revogado"
        "no_grant" -> "Sem concessão de acesso"
        "sandbox" -> "Teste · não libera Premium"
        else -> "Vigência não informada"
    }

    /**
     * Paid, refunded, review, expired, failed and "creating" states are left out, while declined
     * and cancelled orders can still be resumed.
     */
    fun canResumeStatus(value: String) = value.lowercase() in setOf(
        "created", "ready", "pending", "waiting", "waiting_payment", "active", "declined", "denied", "cancelled", "canceled"
    )
}
