/*
 * Checks admin Pix order data and builds admin commands for it. read turns a JSON object into a
 * ManualPixAdminOrder and rejects malformed input or amounts that do not fit the status. The
 * command methods take that order and build a ManualPixAdminCommand only when its status allows
 * the action. label maps each status to display text.
 */
package br.com.calvizo.app

import org.json.JSONObject

object ManualPixAdminRules {
    private val bankReference = Regex("""E[0-9]{8}[A-Za-z0-9]{23}""")

    /**
     * Only Int or Long values pass; a missing key, a string such as "100" or a Double such as
     * 100.0 throws.
     */
    private fun integer(data: JSONObject, key: String): Long = when (val value = data.opt(key)) {
        is Int -> value.toLong()
        is Long -> value
        else -> throw IllegalArgumentException("Atualize a conferência do Pix.")
    }

    fun read(data: JSONObject): ManualPixAdminOrder {
        val id = data.optString("quote_id")
        val plan = data.optString("plan")
        val amount = integer(data, "amount_cents")
        val refunded = integer(data, "refunded_cents")
        val corrected = integer(data, "corrected_cents")
        val net = integer(data, "net_cents")
        val status = data.optString("status")
        require(PaymentRules.validRequest(id) && plan in PaymentRules.labels && data.optString("currency") == "BRL")
        require(amount in 1L..1_000_000L && refunded in 0L..amount && corrected in 0L..amount && net in 0L..amount)
        // With amount 1000, refunded 300 and corrected 800, each value passes the range checks
        // above, but their sum of 1100 fails here.
        require(refunded + corrected <= amount)
        // Each status fixes the three amounts. For example, PARTIALLY_REFUNDED with amount 1000
        // and refunded 300 needs net 700. An unknown status gives false, so the require below
        // throws.
        val consistent = when (status) {
            "DRAFT", "REVIEW", "LOST" -> refunded == 0L && corrected == 0L && net == 0L
            "APPROVED" -> refunded == 0L && corrected == 0L && net == amount
            "REFUNDED" -> refunded == amount && corrected == 0L && net == 0L
            "PARTIALLY_REFUNDED" -> refunded in 1L until amount && corrected == 0L && net == amount - refunded
            "CORRECTED" -> corrected > 0L && refunded + corrected == amount && net == 0L
            else -> false
        }
        require(consistent)
        // Only a real JSON boolean is accepted; the string "true" or a missing key throws.
        val hidden = data.opt("hidden") as? Boolean
            ?: throw IllegalArgumentException("Atualize a conferência do Pix.")
        return ManualPixAdminOrder(id, plan, amount, status, refunded, corrected, net, hidden)
    }

    fun label(status: String): String = when (status) {
        "DRAFT" -> "Aguardando comprovante"
        "REVIEW" -> "Comprovante recebido"
        "APPROVED" -> "Crédito confirmado"
        "PARTIALLY_REFUNDED" -> "Devolução parcial"
        "REFUNDED" -> "Devolvido"
        "CORRECTED" -> "Confirmação corrigida"
        "LOST" -> "Perdida/sem comprovante"
        else -> "Atualize a conferência"
    }

    /**
     * Both ids must pass validRequest. The ids are put into extra itself, so an extra that already
     * has "quote_id" or "request_id" gets those values replaced.
     */
    private fun command(action: String, id: String, request: String, extra: JSONObject = JSONObject()): ManualPixAdminCommand {
        require(PaymentRules.validRequest(id) && PaymentRules.validRequest(request))
        return ManualPixAdminCommand(action, extra.put("quote_id", id).put("request_id", request).toString())
    }

    fun review(order: ManualPixAdminOrder, request: String): ManualPixAdminCommand {
        require(order.status == "DRAFT")
        return command("admin_review", order.id, request)
    }

    fun confirm(order: ManualPixAdminOrder, request: String, e2e: String, amount: Long): ManualPixAdminCommand {
        // The bank amount must equal the order amount exactly; a partial payment is rejected.
        require(order.status == "REVIEW" && bankReference.matches(e2e) && amount == order.amountCents)
        return command("admin_confirm", order.id, request, JSONObject().put("e2e_id", e2e).put("bank_amount_cents", amount))
    }

    fun refund(order: ManualPixAdminOrder, request: String, e2e: String, amount: Long): ManualPixAdminCommand {
        // The refund can be at most what is still net. With net 700, 1 through 700 pass and 701
        // throws.
        require(order.status in setOf("APPROVED", "PARTIALLY_REFUNDED") && bankReference.matches(e2e) && amount in 1..order.netCents)
        return command("admin_refund", order.id, request, JSONObject().put("e2e_id", e2e).put("amount_cents", amount))
    }

    fun correct(order: ManualPixAdminOrder, request: String): ManualPixAdminCommand {
        require(order.status in setOf("APPROVED", "PARTIALLY_REFUNDED") && order.netCents > 0)
        return command("admin_correct", order.id, request, JSONObject().put("reason_code", "confirmation_error"))
    }

    private fun unconfirmed(order: ManualPixAdminOrder) = order.refundedCents == 0L && order.correctedCents == 0L && order.netCents == 0L

    fun markLost(order: ManualPixAdminOrder, request: String, reason: String, reviewCorrection: Boolean = false): ManualPixAdminCommand {
        require(order.status in setOf("DRAFT", "REVIEW") && unconfirmed(order) && reason.trim().length in 3..300)
        // A REVIEW order can be marked lost only when reviewCorrection is true; a DRAFT order can
        // be marked lost either way.
        require(order.status != "REVIEW" || reviewCorrection)
        return command(
            "admin_mark_lost",
            order.id,
            request,
            JSONObject().put("reason", reason.trim()).put("confirmed", true).put("review_correction", reviewCorrection),
        )
    }

    fun restoreLost(order: ManualPixAdminOrder, request: String, reason: String): ManualPixAdminCommand {
        // The reason is trimmed before its length is checked, so "  ab  " fails the 3-character
        // minimum.
        require(order.status == "LOST" && unconfirmed(order) && reason.trim().length in 3..300)
        return command("admin_restore_lost", order.id, request, JSONObject().put("reason", reason.trim()).put("confirmed", true))
    }
}
