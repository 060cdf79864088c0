/*
 * Talks to one RPC endpoint for manual Pix quotes: it reads configuration, lists pages, fetches
 * single quotes and creates quotes per plan. Every request checks the channel and session identity
 * both before and after the transport call, and any change in between becomes a STALE failure.
 * quote works only after configuration has recorded the same owner as enabled. Quote request ids
 * are kept per owner and plan, so a retry can reuse an id. A set of in-flight keys turns a second
 * concurrent quote for the same key into BUSY.
 */
package br.com.calvizo.app

import org.json.JSONObject
import java.util.UUID

/**
 * newRequestId must produce a canonical UUID string; otherwise quote fails as INVALID before
 * anything is sent.
 */
class ManualPixRepository(
    private val transport: ManualPixTransport,
    private val session: () -> ManualPixSession,
    private val externalCheckoutAllowed: () -> Boolean,
    private val newRequestId: () -> String = { UUID.randomUUID().toString() }
) {
    companion object { const val ENDPOINT = "/rest/v1/rpc/drivemax_manual_pix" }

    // The signed-in account's requests; a refused call or session surfaces as ManualPixTransportFailure with its status.
    constructor(auth: AuthRepository) : this(
        transport = ManualPixTransport { path, body ->
            try { auth.businessRequest(path, body) } catch (failure: AuthFailure) { throw ManualPixTransportFailure(failure.status) }
        },
        session = {
            val view = try { auth.inspect() } catch (failure: AuthFailure) { throw ManualPixTransportFailure(failure.status) }
            if (!view.signedIn) throw ManualPixTransportFailure(401)
            ManualPixSession(PaymentRules.owner(view.email), auth.sessionGuard())
        },
        externalCheckoutAllowed = { DistributionPolicy.externalCheckoutAllowed },
    )

    private data class RequestKey(val owner: String, val plan: String)
    // resolved holds the last quote returned for this key; a null value means no attempt has
    // produced a result yet.
    private data class Request(val id: String, var resolved: ManualPixQuote? = null)

    private val lock = Any()
    private val requests = mutableMapOf<RequestKey, Request>()
    // Holds keys whose quote call is in flight; each entry is removed on every exit path of quote.
    private val submitting = mutableSetOf<RequestKey>()
    // Holds the owner and the result of the latest configuration call. It is reset to false when
    // each call starts, so a failed call leaves quote disabled.
    @Volatile
    private var availability: Pair<String, Boolean>? = null

    private fun failure(kind: ManualPixFailureKind, status: Int = 0): Nothing {
        throw ManualPixFailure(kind, status)
    }

    // A check that throws counts as not current.
    private fun guard(current: () -> Boolean) = runCatching { current() }.getOrDefault(false)
    fun allowedChannel() = runCatching { externalCheckoutAllowed() }.getOrDefault(false)

    // The checks run in a fixed order. A closed channel gives DISABLED 403. A session error gives
    // AUTHORIZATION with its status. An owner that is not 1 to 128 word characters or hyphens, or
    // a guard that fails, gives STALE 403.
    private fun identity(): ManualPixSession {
        if (!allowedChannel()) failure(ManualPixFailureKind.DISABLED, 403)
        val value = try {
            session()
        } catch (e: ManualPixTransportFailure) {
            throw ManualPixFailure(ManualPixFailureKind.AUTHORIZATION, e.status)
        }
        if (!value.owner.matches(Regex("[A-Za-z0-9_-]{1,128}")) || !guard(value.isCurrent)) {
            failure(ManualPixFailureKind.STALE, 403)
        }
        return value
    }

    // Rebuilds the identity after the request, so a sign-out or account switch during the call is
    // reported instead of its result.
    private fun verify(before: ManualPixSession, current: () -> Boolean) {
        if (!guard(current) || !guard(before.isCurrent)) failure(ManualPixFailureKind.STALE, 403)
        val after = identity()
        if (before.owner != after.owner || !guard(before.isCurrent) || !guard(after.isCurrent) || !guard(current))
            failure(ManualPixFailureKind.STALE, 403)
    }

    private fun call(action: String, data: JSONObject, owner: String, current: () -> Boolean): JSONObject {
        val before = identity()
        if (before.owner != owner || !guard(current)) failure(ManualPixFailureKind.STALE, 403)
        val value = try {
            transport.request(ENDPOINT, JSONObject().put("p_action", action).put("p_data", data))
        } catch (e: Exception) {
            // Verification runs before the error is mapped, so a session change during a failed
            // call reports STALE rather than the transport error.
            verify(before, current)
            when (e) {
                is ManualPixTransportFailure -> failure(
                    if (e.status in setOf(401, 403)) ManualPixFailureKind.AUTHORIZATION else ManualPixFailureKind.UNAVAILABLE,
                    e.status
                )
                is ManualPixFailure -> throw e
                else -> failure(ManualPixFailureKind.UNAVAILABLE)
            }
        }
        verify(before, current)
        return value
    }

    fun configuration(owner: String, isCurrent: () -> Boolean = { true }): ManualPixConfiguration {
        availability = owner to false
        val data = try { call("configuration", JSONObject(), owner, isCurrent) } catch (e: ManualPixFailure) {
            // A 404 means no configuration exists; availability stays false for this owner.
            if (e.status != 404) throw e
            return ManualPixConfiguration(false, false)
        }
        // enabled must be a real boolean, and activation_hours must equal 12 as an Int or Long;
        // any other number type yields null and is rejected.
        if (data.opt("enabled") !is Boolean || integer(data.opt("activation_hours")) != 12L) {
            failure(ManualPixFailureKind.INVALID)
        }
        val enabled = data.getBoolean("enabled")
        availability = owner to enabled
        return ManualPixConfiguration(enabled)
    }

    fun list(owner: String, offset: Int = 0, isCurrent: () -> Boolean = { true }): ManualPixPage {
        require(offset in 0..9_999_999)
        val data = call("list", JSONObject().put("offset", offset), owner, isCurrent)
        val orders = data.optJSONArray("orders") ?: failure(ManualPixFailureKind.INVALID)
        // A page holds at most 100 orders, and the server must echo the requested offset.
        if (orders.length() > 100 || data.opt("has_more") !is Boolean ||
            integer(data.opt("offset")) != offset.toLong()
        ) failure(ManualPixFailureKind.INVALID)
        val items = List(orders.length()) { position ->
            read(orders.optJSONObject(position) ?: failure(ManualPixFailureKind.INVALID), owner)
        }
        // A page with a repeated quote id is rejected as a whole.
        if (items.map { it.quoteId }.toSet().size != items.size) failure(ManualPixFailureKind.INVALID)
        return ManualPixPage(items, data.getBoolean("has_more"), offset)
    }

    fun get(id: String, owner: String, isCurrent: () -> Boolean = { true }): ManualPixQuote {
        if (!uuid(id)) failure(ManualPixFailureKind.INVALID)
        val quote = read(call("get", JSONObject().put("quote_id", id), owner, isCurrent), owner)
        if (quote.quoteId != id) failure(ManualPixFailureKind.INVALID)
        synchronized(lock) {
            // This only refreshes a cached result for the same quote; it never creates a request
            // entry.
            requests[RequestKey(owner, quote.plan)]?.takeIf { it.resolved?.quoteId == id }?.resolved = quote
        }
        return quote
    }

    fun quote(plan: String, owner: String, isCurrent: () -> Boolean = { true }): ManualPixQuote {
        if (plan !in setOf("premium_monthly", "premium_semiannual", "premium_annual")) {
            failure(ManualPixFailureKind.INVALID)
        }
        val before = identity()
        if (before.owner != owner || !guard(isCurrent)) failure(ManualPixFailureKind.STALE, 403)
        // Pair equality requires that the last configuration was for this owner and reported
        // enabled.
        if (availability != owner to true) failure(ManualPixFailureKind.DISABLED)
        val key = RequestKey(owner, plan)
        val request = synchronized(lock) {
            // add returns false when the key is already in flight; this throws before the try, so
            // the other caller's mark is left intact.
            if (!submitting.add(key)) failure(ManualPixFailureKind.BUSY)
            try {
                val old = requests[key]
                val resolved = old?.resolved
                // A pending REVIEW or visible DRAFT quote keeps its request id; any other resolved quote gets a new one
                if (old == null || resolved != null && !(resolved.status in setOf("DRAFT", "REVIEW") &&
                        (resolved.status != "DRAFT" || !resolved.hidden))
                ) {
                    val replacement = newRequestId()
                    if (!uuid(replacement)) failure(ManualPixFailureKind.INVALID)
                    Request(replacement).also { requests[key] = it }
                } else old
            } catch (e: Exception) {
                // This clears the in-flight mark when id generation fails, so later quotes for
                // this key are not stuck as BUSY.
                submitting.remove(key)
                throw e
            }
        }
        try {
            val raw = call("quote", JSONObject().put("request_id", request.id).put("plan", plan), owner, isCurrent)
            val result = read(raw, owner)
            // The server must echo this request id and plan, or the result is not stored.
            if (raw.opt("request_id") != request.id || result.plan != plan) failure(ManualPixFailureKind.INVALID)
            synchronized(lock) { request.resolved = result }
            return result
        } finally {
            synchronized(lock) { submitting.remove(key) }
        }
    }

    // Any parsing or ownership error from the bridge becomes INVALID.
    private fun read(data: JSONObject, owner: String) = try {
        ManualPixBridge.quoteFromServer(data, owner)
    } catch (e: Exception) {
        failure(ManualPixFailureKind.INVALID)
    }

    // Parsing and re-formatting rejects strings that UUID.fromString accepts only in non-canonical
    // form; the comparison ignores letter case.
    private fun uuid(value: String) = runCatching { UUID.fromString(value).toString().equals(value, true) }.getOrDefault(false)
    private fun integer(value: Any?) = when (value) { is Int -> value.toLong(); is Long -> value; else -> null }
}
