/*
 * Describes one checkout, with provider defaulting to mercadopago and mode to empty.
 */
package br.com.calvizo.app

data class PaymentCheckout(
    val id: String,
    val url: String,
    val environment: String,
    val amountCents: Long? = null,
    val provider: String = "mercadopago",
    val mode: String = ""
) {
    /**
     * The string form replaces the url with a placeholder.
     */
    override fun toString(): String =
        "PaymentCheckout(id=$id, environment=$environment, provider=$provider, mode=$mode, url=<redacted>)"
}
