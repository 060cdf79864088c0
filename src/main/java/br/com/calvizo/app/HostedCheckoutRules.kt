/*
 * Predicates that gate hosted checkout. One checks a configuration JSON. The others check a new
 * checkout or an open order before it is opened or resumed, and they hand id, URL and status
 * checks to PaymentRules.
 */
package br.com.calvizo.app

import java.time.Instant
import org.json.JSONObject

object HostedCheckoutRules {
    const val MODE = "checkout_pro"

    /**
     * opt returns the raw value, so a string "true" or the number 1 fails the flag checks; a
     * missing mode reads as the empty string and is accepted.
     */
    fun configurationMatches(data: JSONObject): Boolean =
        data.optString("environment") == "production" &&
            data.optString("api_flavor") == MODE &&
            data.optString("mode") in setOf("", MODE) &&
            data.opt("hosted_checkout") == true &&
            data.opt("recurring") == false

    fun canOpen(checkout: PaymentCheckout): Boolean =
        checkout.provider == "mercadopago" &&
            checkout.environment == "production" &&
            checkout.mode in setOf("", MODE) &&
            PaymentRules.validRequest(checkout.id) &&
            checkout.amountCents in 1L..1000000L &&
            PaymentRules.allowedUrl(checkout.url, checkout.environment, checkout.provider)

    /**
     * Unlike canOpen, this also accepts legacy checkout modes and requires a plan listed in
     * PaymentRules.labels and a resumable status.
     */
    fun canResume(order: PaymentOpenOrder): Boolean =
        order.provider == "mercadopago" &&
            order.environment == "production" &&
            order.checkoutMode in setOf("", MODE, "legacy", "legacy_preference") &&
            PaymentRules.validRequest(order.id) &&
            order.plan in PaymentRules.labels &&
            order.amountCents in 1L..1000000L &&
            PaymentRules.canResumeStatus(order.status) &&
            PaymentRules.allowedUrl(order.url, order.environment, order.provider)

    /**
     * An unparseable createdAt becomes null, so the == true comparison fails; a creation time
     * later than now is rejected as well.
     */
    fun canResumeHistorical(order: PaymentOpenOrder, now: Long): Boolean =
        canResume(order) &&
            runCatching { Instant.parse(order.createdAt).toEpochMilli() }
                .getOrNull()
                ?.let { created -> created <= now && !PaymentQueuePolicy.expired(order, now) } == true
}
