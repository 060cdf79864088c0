/*
 * Loads subscription status and redeems invite codes for the signed-in account through an injected
 * request function. Both go through call, which checks the caller's expected owner before and
 * after the network round trip. load turns the status JSON into coverage tied to the caller's
 * elapsed clock.
 */
package br.com.calvizo.app

import java.time.Instant

import org.json.JSONObject

class SubscriptionStatusRepository(
    private val request: (String, JSONObject) -> JSONObject,
    private val owner: () -> String,
) {
    /**
     * The owner comes from the signed-in email via PaymentRules.owner; when signed out, each
     * identity call throws a 401 AuthFailure.
     */
    constructor(auth: AuthRepository) : this(
        request = auth::businessRequest,
        owner = { auth.inspect().takeIf { it.signedIn }?.let { PaymentRules.owner(it.email) }
            ?: throw AuthFailure("Entre na sua conta para consultar sua assinatura.", 401) },
    )
    fun identity() = owner()
    private fun call(path: String, body: JSONObject, expected: String): JSONObject {
        if (identity() != expected) throw AuthFailure("A sessão mudou. Atualize o acesso.", 403)
        return request(path, body).also {
            // The second check throws away a reply that arrives after an account switch, so it is
            // never returned for the wrong owner.
            if (identity() != expected) throw AuthFailure("A sessão mudou. Atualize o acesso.", 403)
        }
    }
    fun load(expected: String, elapsed: Long): SubscriptionCoverage {
        val data = call(STATUS, JSONObject(), expected)
        val server = Instant.parse(data.getString("server_time")).toEpochMilli()
        // A missing, blank or literal "null" ends_at gives no expiry.
        val expires = data.optString("ends_at").takeIf { it.isNotBlank() && it != "null" }?.let(Instant::parse)?.toEpochMilli()
        val lifetime = data.opt("premium_lifetime") == true &&
            data.getBoolean("premium_active") &&
            data.optString("premium_source") == "admin" &&
            data.has("ends_at") && data.isNull("ends_at")
        // Time left is measured against server_time, not the device clock, and kept non-negative;
        // e.g. ends_at two days after server_time gives 172_800_000, so deadline is elapsed plus
        // that.
        val remaining = expires?.minus(server)?.coerceIn(0, 316_224_000_000L)
        // The recorded invite and its credited reward come back in
        // this single status.
        val reward = data.optJSONObject("latest_reward")?.let { item ->
            val requestId = item.optString("id")
            val days = item.optInt("days")
            // A reward is kept only with a valid id and exactly the referral length; anything else
            // becomes null.
            if (PaymentRules.validRequest(requestId) &&
                days == SubscriptionOffer.referralDays
            ) {
                ReferralReward(requestId, days)
            } else {
                null
            }
        }
        return SubscriptionCoverage(
            active = data.getBoolean("premium_active"),
            checkedAt = elapsed,
            // The checked status is trusted for one minute of
            // elapsed time.
            validUntil = elapsed + 60_000L,
            expiresAt = expires,
            deadline = remaining?.let { elapsed + it },
            inviteRegistered = data.optBoolean("invite_registered"),
            reward = reward,
            lifetime = lifetime,
        )
    }
    fun redeem(expected: String, code: String): JSONObject {
        val normalized = RegistrationRules.referral(code)
        // Codes that normalize to null or blank fail here, before any request.
        if (normalized.isNullOrBlank()) throw AuthFailure("Confira o código do convite.")
        return call(
            REDEEM,
            JSONObject().put("p_code", normalized),
            expected,
        ).also {
            // Uma resposta não aceita, ou que estende o período de
            // teste, não é exibida como sucesso.
            if (!it.optBoolean("accepted") || it.optBoolean("trial_extended")) {
                throw AuthFailure("Não foi possível confirmar o convite. Atualize sua assinatura.")
            }
        }
    }
    companion object {
        const val STATUS = "/rest/v1/rpc/drivemax_subscription_status"
        const val REDEEM = "/rest/v1/rpc/drivemax_redeem_referral_invite"
    }
}
