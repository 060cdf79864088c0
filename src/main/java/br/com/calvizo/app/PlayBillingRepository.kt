/*
 * Sends JSON actions through a transport to load the Play checkout setup and to confirm purchases.
 * configuration checks the reply's owner, account and plan list, then works out whether checkout
 * is enabled. verify needs the PlayCheckoutContext that configuration built, so configuration runs
 * first. verify rejects replies whose owner, state, grant or expiry don't fit. Failed checks throw
 * AuthFailure with a Portuguese message, while missing JSON keys or bad dates outside the guarded
 * parse fail with their own exceptions.
 */
package br.com.calvizo.app

import java.time.Instant

import org.json.JSONObject

class PlayBillingRepository(private val transport: PlayBillingTransport) {
    /**
     * Wraps auth.playBillingRequest as the transport lambda, passing the body and owner straight
     * through.
     */
    constructor(auth: AuthRepository) : this({ body, owner -> auth.playBillingRequest(body, owner) })

    /**
     * When preparePlan is set, the action becomes prepare and the plan id is added; otherwise only
     * configuration is requested.
     */
    fun configuration(expectedOwner: String? = null, preparePlan: String? = null): PlayCheckoutContext {
        val response = transport.request(
            JSONObject().put("action", if (preparePlan == null) "configuration" else "prepare").apply {
                if (preparePlan != null) put("plan", preparePlan)
            },
            expectedOwner,
        )
        // When an owner is expected, the reply must belong to it, or the session is treated as
        // changed (403).
        if (expectedOwner != null && response.owner != expectedOwner) {
            throw AuthFailure("A sessão mudou. Atualize seus planos.", 403)
        }
        val data = response.data
        // A second check: the payload's own user_id must also equal the reply owner.
        if (data.getString("user_id") != response.owner) {
            throw AuthFailure("A sessão mudou. Atualize seus planos.", 403)
        }
        val account = data.getString("account_id")
        if (!PlayBillingRules.account(account)) {
            throw AuthFailure("Não foi possível conferir seus planos.")
        }
        val array = data.getJSONArray("plans")
        val plans = (0 until array.length()).map {
            val item = array.getJSONObject(it)
            PlayPlan(item.getString("id"), item.getString("base_plan"), item.getInt("months"), item.getString("period"))
        }
        // Rejects an empty list, exact duplicates (data-class equality over all four fields) and
        // any plan that the rules refuse.
        if (plans.isEmpty() || plans.distinct().size != plans.size || plans.any { !PlayBillingRules.expectedPlan(it) }) {
            throw AuthFailure("Não foi possível conferir os períodos disponíveis.")
        }
        val serverTime = Instant.parse(data.getString("server_time")).toEpochMilli()
        // A missing key yields an empty string, and the literal text null is also treated as
        // absent.
        val otherEnd = data.optString("other_benefit_ends_at").takeIf { it.isNotBlank() && it != "null" }
        // A missing flag counts as false, but a present non-Boolean value, including JSON null,
        // fails.
        val otherActive = if (data.has("other_benefit_active")) data.opt("other_benefit_active") as? Boolean
            ?: throw AuthFailure("Não foi possível conferir o benefício atual.") else false
        // A malformed end date becomes an AuthFailure instead of a parse exception.
        val otherTime = runCatching { otherEnd?.let { Instant.parse(it).toEpochMilli() } }.getOrElse {
            throw AuthFailure("Não foi possível conferir a validade atual.")
        }
        // enabled needs the server flag, no active other benefit, and any other end at or before
        // server time. For example, end 1000 ms with server 2000 ms stays enabled, but end 3000 ms
        // disables it.
        return PlayCheckoutContext(
            owner = response.owner,
            accountId = account,
            enabled = data.getBoolean("enabled") && !otherActive && (otherTime == null || otherTime <= serverTime),
            legalAccepted = data.getBoolean("legal_accepted"),
            serverTime = serverTime,
            plans = plans,
            otherBenefitEndsAt = otherEnd,
            otherBenefitActive = otherActive,
        )
    }

    fun verify(purchase: PlayPurchase, context: PlayCheckoutContext): PlayVerification {
        // Runs before any request, so a purchase the rules refuse never reaches the server.
        if (!PlayBillingRules.maySubmit(purchase, context)) {
            throw AuthFailure("A compra precisa ser conferida na conta Google que a realizou.", 403)
        }
        val response = transport.request(
            JSONObject().put("action", "verify").put("purchase_token", purchase.token),
            context.owner,
        )
        // Here a missing user_id reads as empty and fails the match, instead of throwing.
        if (response.owner != context.owner || response.data.optString("user_id") != context.owner) {
            throw AuthFailure("A sessão mudou. Atualize seus planos.", 403)
        }
        val state = response.data.getString("state")
        // An unknown state is rejected even when nothing is granted.
        val allowedStates = setOf("ACTIVE", "PENDING", "CANCELED", "EXPIRED", "REVOKED", "SUPERSEDED")
        val granted = response.data.getBoolean("granted")
        val expiry = response.data.optString("expires_at").takeIf { it.isNotBlank() && it != "null" }
        // A granted purchase must be active or canceled and still unexpired at server time.
        if (
            state !in allowedStates ||
            granted && state !in setOf("ACTIVE", "CANCELED") ||
            granted && state in setOf("ACTIVE", "CANCELED") &&
                (expiry == null || Instant.parse(expiry).toEpochMilli() <= Instant.parse(response.data.getString("server_time")).toEpochMilli())
        ) {
            // Also reached when a grant has a state other than ACTIVE or CANCELED. For example, a
            // granted CANCELED purchase expiring at 5000 ms with server time 4000 ms passes, but
            // equal times fail.
            throw AuthFailure("Não foi possível confirmar o resultado da compra.")
        }
        // The expiry is kept as the raw string, and is null when absent or literally null.
        return PlayVerification(state, granted, expiry)
    }

    companion object {
        /**
         * A path without host; no method in this class uses it.
         */
        const val ENDPOINT = "/functions/v1/drivemax-google-play"
    }
}
