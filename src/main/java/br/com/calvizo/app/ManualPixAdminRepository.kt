/*
 * Sends administrative manual Pix actions to one RPC endpoint and validates each reply. Every
 * public method goes through call, which requires an administrator session with a non-blank owner,
 * checks the session guard before and after the request, and re-reads identity to confirm the
 * owner is unchanged. Callers then check the reply's shape: configuration expects activation_hours
 * of 12, list checks size, echoed offset and unique ids, and get and execute require the returned
 * id to match.
 */
package br.com.calvizo.app

import org.json.JSONObject

class ManualPixAdminRepository(
    private val transport: PaymentTransport,
    private val identity: () -> PaymentSession,
    private val sessionGuard: () -> () -> Boolean,
) {
    /**
     * Adapts AuthRepository: a signed-out view fails with 401, and the owner comes from
     * PaymentRules.owner applied to the account email.
     */
    constructor(auth: AuthRepository) : this(
        transport = { path, body -> auth.businessRequest(path, body) },
        identity = {
            val view = auth.inspect()
            if (!view.signedIn) throw AuthFailure("Entre na sua conta.", 401)
            PaymentSession(PaymentRules.owner(view.email), view.administrator)
        },
        sessionGuard = auth::sessionGuard,
    )

    // The session and the signed-in administrator are checked again after the request,
    // so a response is only returned if the same account is still authorised.
    private fun call(action: String, data: JSONObject): JSONObject {
        val before = identity()
        // The message lambda itself throws, so a failed check surfaces as AuthFailure with 403
        // rather than IllegalArgumentException.
        require(before.administrator && before.owner.isNotBlank()) {
            throw AuthFailure("Conferência restrita ao Administrativo.", 403)
        }
        // One checker is obtained before the request and reused after it, so both checks test the
        // same guard.
        val current = sessionGuard()
        require(current()) { throw AuthFailure("Atualize o acesso administrativo.", 403) }
        val response = transport.request(
            "/rest/v1/rpc/drivemax_manual_pix",
            JSONObject().put("p_action", action).put("p_data", data),
        )
        require(current()) { throw AuthFailure("Atualize o acesso administrativo.", 403) }
        // Identity is read again; a different owner or a lost administrator flag discards the
        // response.
        val after = identity()
        require(
            after.owner == before.owner &&
                after.administrator &&
                current(),
        ) { throw AuthFailure("Atualize o acesso administrativo.", 403) }
        return response
    }

    fun configuration(): Boolean {
        val data = call("configuration", JSONObject())
        // Plain require throws IllegalArgumentException; an activation_hours value parsed as
        // another number type, such as 12.0, fails the equality.
        require(
            data.opt("enabled") is Boolean &&
                data.opt("activation_hours") == 12,
        )
        return data.getBoolean("enabled")
    }

    fun list(offset: Int = 0, includeLost: Boolean = false): ManualPixAdminPage {
        require(offset in 0..1_000_000)
        val data = call(
            "admin_list",
            JSONObject().put("offset", offset).put("include_lost", includeLost),
        )
        val rows = data.optJSONArray("orders")
            ?: throw IllegalArgumentException("Atualize a conferência do Pix.")
        // The reply must echo the requested offset and hold at most 100 rows.
        require(
            rows.length() <= 100 &&
                data.opt("has_more") is Boolean &&
                data.opt("offset") == offset,
        )
        val orders = List(rows.length()) { index ->
            ManualPixAdminRules.read(rows.getJSONObject(index))
        }
        // A duplicated id rejects the whole page.
        require(orders.map(ManualPixAdminOrder::id).distinct().size == orders.size)
        return ManualPixAdminPage(orders, offset, data.getBoolean("has_more"))
    }

    fun get(id: String): ManualPixAdminOrder {
        require(PaymentRules.validRequest(id))
        val order = ManualPixAdminRules.read(
            call("admin_get", JSONObject().put("quote_id", id)),
        )
        require(order.id == id)
        return order
    }

    fun execute(command: ManualPixAdminCommand): ManualPixAdminOrder {
        require(
            command.action in setOf(
                "admin_review", "admin_confirm", "admin_refund",
                "admin_correct", "admin_mark_lost", "admin_restore_lost",
            ),
        )
        // A missing quote_id or request_id makes getString throw JSONException before any request
        // is sent.
        val data = JSONObject(command.payload)
        val id = data.getString("quote_id")
        require(
            PaymentRules.validRequest(id) &&
                PaymentRules.validRequest(data.getString("request_id")),
        )
        val order = ManualPixAdminRules.read(call(command.action, data))
        require(order.id == id)
        return order
    }
}
