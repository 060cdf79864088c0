package br.com.calvizo.app

import org.json.JSONObject

/**
 * Missing keys become an empty string or 0, so absent fields never fail parsing.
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
 * A missing, non-string or unparseable server_time throws AuthFailure instead of returning a time.
 */
@Throws(AuthFailure::class)
fun JSONObject.paymentServerTime(): Long =
    PaymentQueuePolicy.serverTime(opt("server_time"))
        ?: throw AuthFailure(
            "Não foi possível conferir o horário dos pagamentos. Atualize e tente novamente."
        )
