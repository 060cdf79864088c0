// Stand-in for the app's backend, which can't be had here: a small HTTP server on this machine's loopback that
// answers the auth (/auth/v1), RPC (/rest/v1/rpc), function (/functions/v1) and storage (/storage/v1) calls the
// app makes, from data it keeps itself (accounts, sessions, modules and their expiry, registration, legal
// acceptance, notifications, referrals, orders, receipts, messages). Sign-in is a plain stand-in (its own accounts,
// HS256 tokens with `sub` = user id); the payment provider inside it answers unpaid and nothing here grants a
// purchase, trial or licence: only test code may mark a user paid (markPaid) or administrator (makeAdministrator).
// Codes that a real service would e-mail are kept in `mailbox` for the tests to read.
package br.com.calvizo.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn private constructor(private val server: HttpServer) {
    class Failure(val status: Int, val code: String) : Exception(code)

    class Account(val id: String, val email: String, var password: String) {
        var confirmedAt: Instant? = null
        var administrator = false
        var blocked = false
        var profile: JSONObject? = null
        var paidUntil: Instant? = null
        val overrides = mutableMapOf<String, Pair<Boolean, Instant>>()
        val factors = mutableListOf<JSONObject>()
        var legalAccepted: JSONObject? = null
        var referralUsed: String? = null
        var invite: JSONObject? = null
        var avatar: ByteArray? = null
        val created: Instant = Instant.now()
    }

    private class Session(val id: String, val user: String, var refresh: String, var aal: String)

    private val random = SecureRandom()
    private val secret = ByteArray(32).also(random::nextBytes)
    private val accounts = linkedMapOf<String, Account>()
    private val sessions = mutableMapOf<String, Session>()
    private val orders = mutableListOf<JSONObject>()
    private val pixQuotes = mutableListOf<JSONObject>()
    private val receipts = mutableListOf<JSONObject>()
    private val notifications = mutableListOf<JSONObject>()
    private val media = mutableMapOf<String, JSONObject>()
    private val mediaBytes = mutableMapOf<String, ByteArray>()
    private val challenges = mutableMapOf<String, String>()
    private val campaigns = mutableMapOf<String, JSONObject>()
    private val commercial = JSONObject().put("revision", 0).put("published_revision", 0).put("can_restore", false)
        .put("draft", catalogue()).put("published", catalogue())

    /** Codes the service would send by e-mail, by address (signup, recovery). */
    val mailbox = mutableMapOf<String, String>()
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() {
        server.stop(0)
        if (System.getProperty("drivemax.backend") == url) System.clearProperty("drivemax.backend")
    }

    /** Test code only: the user's paid premium period, as a payment provider would have confirmed it. */
    @Synchronized
    fun markPaid(email: String, days: Long) {
        val account = byEmail(email) ?: error("no account $email")
        account.paidUntil = Instant.now().plus(days, ChronoUnit.DAYS)
        orders.filter { it.getString("user_id") == account.id && it.getString("status") != "PAID" }
            .forEach { it.put("status", "PAID").put("paid_cents", it.getLong("amount_cents")).put("access_status", "active").put("paid_at", now()) }
    }

    /** Test code only: the administrator role. */
    @Synchronized
    fun makeAdministrator(email: String) {
        (byEmail(email) ?: error("no account $email")).administrator = true
    }

    private fun byEmail(email: String) = accounts.values.firstOrNull { it.email.equals(email.trim(), true) }

    private fun handle(exchange: HttpExchange) {
        val (status, body, type) = try {
            val raw = exchange.requestBody.readBytes()
            val path = exchange.requestURI.rawPath
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            synchronized(this) { route(exchange.requestMethod, path, query, bearer, raw, exchange.requestHeaders.getFirst("Content-Type")) }
        } catch (failure: Failure) {
            // Every failure, whatever the route, answers with a JSON of code and msg. Supabase
            // Auth carries the reason in error_code, and PostgREST answers with code, message,
            // details and hint.
            Triple(failure.status, JSONObject().put("code", failure.code).put("msg", failure.code), "application/json")
        } catch (error: Exception) {
            Triple(400, JSONObject().put("code", "bad_request").put("msg", error.toString()), "application/json")
        }
        val bytes = when (body) {
            null -> ByteArray(0)
            is ByteArray -> body
            else -> body.toString().toByteArray(Charsets.UTF_8)
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun ok(body: Any?) = Triple(200, body, "application/json")

    private fun route(method: String, path: String, query: Map<String, String>, bearer: String?, raw: ByteArray, type: String?): Triple<Int, Any?, String> {
        val json = { if (raw.isEmpty()) JSONObject() else JSONObject(String(raw, Charsets.UTF_8)) }
        return when {
            path.startsWith("/auth/v1/") -> auth(method, path.removePrefix("/auth/v1/"), query, bearer, json())
            path == "/rest/v1/rpc/drivemax_commercial_public" ->
                ok(JSONObject().put("server_time", now()).put("content", commercial.getJSONObject("published")))
            path.startsWith("/rest/v1/rpc/") -> rpc(path.removePrefix("/rest/v1/rpc/"), session(bearer), json())
            path == "/functions/v1/drivemax-message-media" && query["action"] == "upload" ->
                ok(upload(session(bearer), query["asset"].orEmpty(), raw, type.orEmpty()))
            path.startsWith("/functions/v1/") -> function(path.removePrefix("/functions/v1/"), session(bearer), json())
            path.startsWith("/storage/v1/object/sign/message-media/") -> signed(path, query["token"].orEmpty())
            path.startsWith("/storage/v1/object/") -> storage(method, path.removePrefix("/storage/v1/object/"), session(bearer), raw)
            else -> throw Failure(404, "not_found")
        }
    }

    // ---- Auth (accounts, codes, sessions, factors) ----

    private fun auth(method: String, path: String, query: Map<String, String>, bearer: String?, body: JSONObject): Triple<Int, Any?, String> {
        when {
            path == "signup" -> {
                val email = body.getString("email").trim()
                val password = body.getString("password")
                if (password.length < 8) throw Failure(422, "weak_password")
                val existing = byEmail(email)
                if (existing?.confirmedAt != null) throw Failure(422, "user_already_exists")
                val account = existing ?: Account(UUID.randomUUID().toString(), email, password).also { accounts[it.id] = it }
                account.password = password
                account.referralUsed = body.optJSONObject("data")?.optString("referral_code")?.takeIf { it.isNotBlank() }
                mail(account.email)
                return ok(user(account))
            }
            path == "resend" -> byEmail(body.getString("email"))?.takeIf { it.confirmedAt == null }?.let { mail(it.email) }
            path == "recover" -> byEmail(body.getString("email"))?.let { mail(it.email) }
            path == "verify" -> {
                val account = byEmail(body.getString("email"))
                // An e-mailed code stays valid here until it is used or replaced, while Supabase
                // Auth's e-mailed codes also expire after a set time.
                if (account == null || mailbox[account.email] != body.getString("token")) throw Failure(403, "otp_expired")
                mailbox.remove(account.email)
                if (body.getString("type") == "signup") account.confirmedAt = Instant.now()
                return ok(issue(account, "aal1"))
            }
            path == "token" && query["grant_type"] == "password" -> {
                val account = byEmail(body.getString("email"))
                if (account == null || account.password != body.getString("password")) throw Failure(400, "invalid_credentials")
                if (account.confirmedAt == null) throw Failure(400, "email_not_confirmed")
                return ok(issue(account, "aal1"))
            }
            path == "token" && query["grant_type"] == "refresh_token" -> {
                val session = sessions.values.firstOrNull { it.refresh == body.getString("refresh_token") }
                    ?: throw Failure(400, "refresh_token_not_found")
                // The old refresh token stops working at once. Supabase Auth, by default, still
                // accepts a just-rotated token for a short reuse interval.
                session.refresh = token()
                return ok(tokens(accounts.getValue(session.user), session))
            }
            path == "user" && method == "GET" -> return ok(user(account(session(bearer))))
            path == "user" && method == "PUT" -> {
                val account = account(session(bearer))
                if (body.getString("password") == account.password) throw Failure(422, "same_password")
                if (body.getString("password").length < 8) throw Failure(422, "weak_password")
                account.password = body.getString("password")
                return ok(user(account))
            }
            path == "logout" -> {
                val session = session(bearer)
                sessions.values.removeAll { it.id == session.id || query["scope"] == "global" && it.user == session.user }
                return Triple(204, null, "application/json")
            }
            path == "factors" -> {
                val account = account(session(bearer))
                val factor = JSONObject().put("id", UUID.randomUUID().toString()).put("factor_type", body.getString("factor_type"))
                    .put("friendly_name", body.optString("friendly_name")).put("status", "unverified").put("secret", base32(10))
                account.factors += factor
                // The enrolment reply lacks the totp.qr_code image that Supabase Auth sends beside
                // the secret and uri.
                return ok(JSONObject().put("id", factor.getString("id")).put("type", "totp")
                    .put("totp", JSONObject().put("secret", factor.getString("secret"))
                        .put("uri", "otpauth://totp/${body.optString("issuer")}:${account.email}?secret=${factor.getString("secret")}")))
            }
            path.startsWith("factors/") -> {
                val session = session(bearer)
                val account = account(session)
                val parts = path.split('/')
                val factor = account.factors.firstOrNull { it.getString("id") == parts[1] } ?: throw Failure(404, "mfa_factor_not_found")
                when (parts.getOrNull(2)) {
                    // Any session may remove a factor here, even a verified one at aal1. Supabase
                    // Auth asks for aal2 before a verified factor is unenrolled.
                    null -> { account.factors.remove(factor); return ok(JSONObject().put("id", parts[1])) }
                    "challenge" -> {
                        val id = UUID.randomUUID().toString()
                        challenges[id] = factor.getString("id")
                        return ok(JSONObject().put("id", id).put("expires_at", Instant.now().epochSecond + 300))
                    }
                    "verify" -> {
                        // The challenge's expires_at is never checked, so a challenge lasts until
                        // it is used. Supabase Auth rejects a challenge past its expiry.
                        if (challenges.remove(body.getString("challenge_id")) != factor.getString("id")) throw Failure(422, "mfa_challenge_expired")
                        if (body.getString("code") !in totp(factor.getString("secret"))) throw Failure(422, "mfa_verification_failed")
                        factor.put("status", "verified")
                        session.aal = "aal2"
                        return ok(tokens(account, session))
                    }
                }
            }
            else -> throw Failure(404, "not_found")
        }
        return ok(JSONObject())
    }

    private fun mail(email: String) {
        mailbox[email] = (100000 + random.nextInt(900000)).toString()
    }

    /**
     * The user object holds only id, email, email_confirmed_at, created_at and factors. Supabase
     * Auth's also carries aud, role, app_metadata and user_metadata, among other fields.
     */
    private fun user(account: Account) = JSONObject().put("id", account.id).put("email", account.email)
        .put("email_confirmed_at", account.confirmedAt?.toString() ?: JSONObject.NULL)
        .put("created_at", account.created.toString())
        .put("factors", JSONArray(account.factors.map { JSONObject(it.toString()).apply { remove("secret") } }))

    private fun issue(account: Account, aal: String): JSONObject {
        val session = Session(UUID.randomUUID().toString(), account.id, token(), aal)
        sessions[session.id] = session
        return tokens(account, session)
    }

    private fun tokens(account: Account, session: Session): JSONObject {
        val expires = Instant.now().epochSecond + 3600
        // The claims lack the aud and amr claims that Supabase Auth puts in its access tokens.
        val claims = JSONObject().put("sub", account.id).put("email", account.email).put("role", "authenticated")
            .put("aal", session.aal).put("session_id", session.id).put("exp", expires).put("iat", Instant.now().epochSecond)
        val unsigned = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".toByteArray()) + "." + b64(claims.toString().toByteArray())
        return JSONObject().put("access_token", "$unsigned.${b64(hmac(unsigned))}").put("token_type", "bearer")
            .put("expires_in", 3600).put("expires_at", expires).put("refresh_token", session.refresh).put("user", user(account))
    }

    private fun session(bearer: String?): Session {
        val parts = bearer?.split('.') ?: throw Failure(401, "no_authorization")
        if (parts.size != 3 || b64(hmac(parts[0] + "." + parts[1])) != parts[2]) throw Failure(401, "bad_jwt")
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        if (claims.getLong("exp") <= Instant.now().epochSecond) throw Failure(401, "bad_jwt")
        val session = sessions[claims.getString("session_id")] ?: throw Failure(401, "session_not_found")
        if (!accounts.containsKey(session.user)) throw Failure(401, "user_not_found")
        return session
    }

    private fun account(session: Session) = accounts.getValue(session.user)
    private fun admin(session: Session) = account(session).also { if (!it.administrator) throw Failure(403, "insufficient_privilege") }

    // ---- Access and plans ----

    private fun modules(account: Account): Map<String, Pair<Boolean, Instant?>> {
        val now = Instant.now()
        val paid = account.paidUntil?.takeIf { it.isAfter(now) }
        return MODULES.associateWith { module ->
            val override = account.overrides[module]?.takeIf { it.second.isAfter(now) }
            when {
                account.blocked -> false to null
                override != null -> override.first to override.second
                else -> (paid != null) to paid
            }
        }
    }

    /** The plan a user counts under (the account report, the admin's user rows): premium while its premium module is active. */
    private fun plan(account: Account) = if (modules(account).getValue("premium").first) "premium" else "basic"

    /** A new order's price: the published catalogue's (orders already made keep theirs). */
    private fun publishedPrice(plan: String) = commercial.getJSONObject("published").getJSONObject("prices").takeIf { plan in PRICES }?.getLong(plan)
        ?: throw Failure(422, "invalid_plan")

    private fun source(account: Account, module: String) =
        if (account.overrides[module]?.second?.isAfter(Instant.now()) == true) "admin" else "payment"

    private fun effectiveAccess(account: Account): JSONObject {
        val modules = modules(account)
        return JSONObject().put("user_id", account.id).put("server_time", now()).put("blocked", account.blocked)
            .put("modules", JSONObject(modules.mapValues { it.value.first }))
            .put("module_expires_at", JSONObject().apply { modules.forEach { (m, v) -> put(m, v.second?.takeIf { v.first }?.toString() ?: JSONObject.NULL) } })
            .put("module_sources", JSONObject(modules.filterValues { it.first }.mapValues { source(account, it.key) }))
            .put("premium_lifetime", false)
            .put("renewal_reminder", JSONObject().put("eligible", false).put("ends_at", JSONObject.NULL))
    }

    // ---- RPCs ----

    private fun rpc(name: String, session: Session, body: JSONObject): Triple<Int, Any?, String> {
        val account = account(session)
        if (name.startsWith("drivemax_admin_") || name == "drivemax_play_purchases") return ok(adminRpc(name, admin(session), body))
        return ok(when (name) {
            "drivemax_effective_access" -> effectiveAccess(account)
            "drivemax_is_administrator" -> return Triple(200, account.administrator.toString(), "application/json")
            "drivemax_subscription_status" -> {
                val premium = modules(account).getValue("premium")
                JSONObject().put("premium_active", premium.first).put("server_time", now())
                    .put("premium_source", if (premium.first) source(account, "premium") else JSONObject.NULL).put("premium_lifetime", false)
                    .put("ends_at", premium.second?.toString() ?: JSONObject.NULL).put("latest_reward", JSONObject.NULL)
            }
            "drivemax_registration_status" -> registration(account)
            "drivemax_finish_registration" -> {
                val cpf = body.getString("p_cpf").filter(Char::isDigit)
                if (cpf.length != 11) throw Failure(422, "invalid_cpf")
                if (accounts.values.any { it !== account && it.profile?.optString("cpf") == cpf }) throw Failure(409, "23505")
                account.profile = JSONObject().put("full_name", body.getString("p_full_name")).put("whatsapp", body.getString("p_whatsapp"))
                    .put("vehicle_model", body.getString("p_vehicle_model")).put("vehicle_year", body.getInt("p_vehicle_year"))
                    .put("fuel", body.getString("p_fuel")).put("cpf", cpf)
                registration(account).put("ok", true)
            }
            "drivemax_legal_current" -> legalBundle().put("accepted", account.legalAccepted?.optString("bundle_id") == LEGAL_BUNDLE)
            "drivemax_legal_accept" -> {
                if (body.getString("p_bundle") != LEGAL_BUNDLE || body.getString("p_hash") != legalHash()) throw Failure(409, "legal_bundle_changed")
                if (!body.getBoolean("p_terms") || !body.getBoolean("p_privacy")) throw Failure(422, "legal_acceptance_incomplete")
                val receipt = JSONObject().put("receipt_id", UUID.randomUUID().toString()).put("request_id", body.getString("p_request"))
                    .put("bundle_id", LEGAL_BUNDLE).put("bundle_hash", legalHash()).put("version", LEGAL_VERSION)
                    .put("accepted_at", now()).put("terms_accepted", true).put("privacy_acknowledged", true)
                    .put("documents", JSONArray(LEGAL_DOCUMENTS.map { JSONObject().put("id", it[0]).put("title", it[1]).put("version", LEGAL_VERSION) }))
                account.legalAccepted = receipt
                receipt
            }
            "drivemax_legal_receipts" -> JSONObject().put("receipts", JSONArray(listOfNotNull(account.legalAccepted)))
            "drivemax_notifications_list" -> page(notifications.filter { it.getString("user_id") == account.id }.reversed(), body.optInt("p_offset"), "items")
            "drivemax_notification_read" -> {
                notifications.filter { it.getString("user_id") == account.id && it.getString("id") == body.optString("p_id") }
                    .forEach { it.put("read_at", now()) }
                JSONObject().put("ok", true)
            }
            "drivemax_referral_status" -> JSONObject().put("invite", account.invite ?: JSONObject.NULL)
                .put("credited_rewards", 0).put("invite_limit_ready", account.invite == null)
            "drivemax_create_referral_invite" -> account.invite ?: JSONObject().put("code", hex(16).uppercase())
                .put("status", "available").put("used", false).put("request_id", body.getString("p_request")).put("created_at", now())
                .also { account.invite = it }
            "drivemax_redeem_referral_invite" -> {
                val owner = accounts.values.firstOrNull { it.invite?.optString("code") == body.getString("p_code").uppercase() }
                val accepted = owner != null && owner !== account && owner.invite?.optBoolean("used") == false && account.referralUsed == null
                if (accepted) { owner!!.invite!!.put("used", true).put("status", "used"); account.referralUsed = body.getString("p_code") }
                // The trial extension is a benefit: this stand-in grants none.
                JSONObject().put("accepted", accepted).put("invite_registered", accepted).put("trial_extended", false).put("days", 0)
            }
            "drivemax_payment_list" -> orderList(account, body.optBoolean("p_admin") && admin(session).administrator, body.optInt("p_offset"))
            "drivemax_checkout_pending" -> pending(account)
            "drivemax_manual_pix" -> manualPix(account, body.getString("p_action"), body.optJSONObject("p_data") ?: JSONObject())
            else -> throw Failure(404, "function_not_found")
        })
    }

    private fun registration(account: Account) = JSONObject(account.profile?.toString() ?: "{}").apply { remove("cpf") }
        .put("profile_complete", account.profile != null).put("user_id", account.id)

    private fun legalBundle() = JSONObject().put("available", true).put("bundle_id", LEGAL_BUNDLE).put("version", LEGAL_VERSION)
        .put("bundle_hash", legalHash())
        .put("documents", JSONArray(LEGAL_DOCUMENTS.map { JSONObject().put("id", it[0]).put("title", it[1]).put("version", LEGAL_VERSION).put("content", it[2]) }))

    private fun legalHash() = sha256(LEGAL_DOCUMENTS.joinToString("\n") { it.joinToString("|") })

    private fun page(rows: List<JSONObject>, offset: Int, key: String, size: Int = 20) =
        JSONObject().put(key, JSONArray(rows.drop(offset).take(size))).put("has_more", rows.size > offset + size).put("offset", offset)

    // ---- Payments (provider stand-in: every order stays unpaid) ----

    private fun function(name: String, session: Session, body: JSONObject): Triple<Int, Any?, String> {
        val account = account(session)
        return ok(when (name) {
            "drivemax-payments", "drivemax-payments-direct" -> payment(account, name.endsWith("direct"), body)
            "drivemax-admin-accounts" -> adminAccounts(admin(session), body)
            "drivemax-message-media" -> messageMedia(account, body)
            "drivemax-delete-account" -> {
                if (body.getString("confirm") != "EXCLUIR MINHA CONTA") throw Failure(422, "confirmation_required")
                if (account.administrator && accounts.values.count { it.administrator } == 1) throw Failure(409, "last_administrator")
                accounts.remove(account.id)
                sessions.values.removeAll { it.user == account.id }
                JSONObject().put("state", "complete").put("status", "deleted").put("request_id", body.getString("request_id"))
            }
            "drivemax-account-merge" -> {
                val old = account(session(body.getString("old_access_token")))
                if (old === account || old.profile?.optString("cpf") != body.getString("cpf").filter(Char::isDigit)) throw Failure(409, "merge_preflight_rejected")
                // The earlier account (the one the CPF belongs to) stays; the current one is folded into it.
                old.paidUntil = listOfNotNull(old.paidUntil, account.paidUntil).maxOrNull()
                orders.filter { it.getString("user_id") == account.id }.forEach { it.put("user_id", old.id) }
                accounts.remove(account.id)
                sessions.values.removeAll { it.user == account.id }
                JSONObject().put("state", "complete").put("request_id", body.getString("request_id")).put("canonical_user_id", old.id)
            }
            "drivemax-google-play" -> throw Failure(403, "play_billing_unavailable")
            else -> throw Failure(404, "function_not_found")
        })
    }

    private fun payment(account: Account, direct: Boolean, body: JSONObject): JSONObject {
        val environment = if (direct) "sandbox" else "production"
        val mine = orders.filter { it.getString("user_id") == account.id && it.getString("environment") == environment }
        fun order(id: String) = mine.firstOrNull { it.getString("id") == id } ?: throw Failure(404, "order_not_found")
        fun session(order: JSONObject) = JSONObject().put("id", order.getString("id")).put("provider", PROVIDER)
            .put("environment", environment).put("amount_cents", order.getLong("amount_cents")).put("mode", "direct_v1")
            .put("status", order.getString("status")).put("closed", order.getString("status") in setOf("PAID", "REFUNDED", "EXPIRED"))
            .put("url", (if (direct) CHECKOUT_BASE else CHECKOUT_PRODUCTION_BASE) + "#" + order.getString("id") + "." + capability())
        return when (body.getString("action")) {
            "configuration" -> JSONObject().put("provider", PROVIDER).put("environment", environment).put("mode", "direct_v1")
                .put("api_flavor", "direct_v1").put("configured", true).put("processor_configured", true).put("recurring", false)
                .put("hosted_checkout", false).put("methods", JSONArray(listOf("card", "pix")))
            "checkout" -> {
                val plan = body.getString("plan")
                val price = publishedPrice(plan)
                if (account.legalAccepted == null) throw Failure(409, "legal_acceptance_required")
                val id = body.getString("request_id")
                val order = mine.firstOrNull { it.getString("id") == id } ?: JSONObject().put("id", id).put("user_id", account.id)
                    .put("plan", plan).put("provider", PROVIDER).put("environment", environment).put("status", "READY")
                    .put("checkout_url", CHECKOUT_BASE).put("amount_cents", price).put("created_at", now()).put("paid_cents", 0)
                    .put("refunded_cents", 0).put("access_status", "pending").put("ends_at", JSONObject.NULL)
                    .put("checkout_mode", "direct_v1").put("checkout_id", "MPDIRECT_$id").also { orders += it }
                session(order)
            }
            "resume" -> session(order(body.getString("id")))
            "refresh" -> order(body.getString("id")).let {
                JSONObject(it.toString()).put("ok", true).put("awaiting_notification", it.getString("status") == "READY")
            }
            "pending" -> pending(account, environment)
            "list" -> orderList(account, body.optBoolean("administrator") && account.administrator, body.optInt("offset"), environment)
            else -> throw Failure(422, "invalid_action")
        }
    }

    private fun pending(account: Account, environment: String = "production") = JSONObject().put("environment", environment)
        .put("items", JSONArray(orders.filter { it.getString("user_id") == account.id && it.getString("status") == "READY" && it.getString("environment") == environment }
            .map { JSONObject(it.toString()).put("expired", false) }))

    private fun orderList(account: Account, all: Boolean, offset: Int, environment: String = "production") =
        page(orders.filter { (all || it.getString("user_id") == account.id) && it.getString("environment") == environment }.reversed(), offset, "items")
            .put("server_time", now()).put("pending_unavailable", false)

    private fun manualPix(account: Account, action: String, data: JSONObject): JSONObject = when (action) {
        "configuration" -> JSONObject().put("enabled", true).put("activation_hours", 12)
        "list" -> page(pixQuotes.filter { it.getString("account") == account.id }.map(::pixQuote), data.optInt("offset"), "orders")
        "get" -> pixQuote(pixQuotes.firstOrNull { it.getString("account") == account.id && it.getString("quote_id") == data.getString("quote_id") }
            ?: throw Failure(404, "quote_not_found"))
        "quote" -> {
            val plan = data.getString("plan")
            val price = publishedPrice(plan)
            pixQuote(pixQuotes.firstOrNull { it.getString("account") == account.id && it.getString("request_id") == data.getString("request_id") }
                ?: JSONObject().put("account", account.id).put("request_id", data.getString("request_id"))
                    .put("quote_id", UUID.randomUUID().toString()).put("plan", plan).put("months", PLAN_MONTHS.getValue(plan))
                    .put("amount_cents", price).put("status", "DRAFT").put("txid", hex(12).uppercase())
                    .put("expires_at", Instant.now().plus(1, ChronoUnit.DAYS).toString()).also { pixQuotes += it })
        }
        else -> {
            if (!account.administrator || !action.startsWith("admin_")) throw Failure(403, "insufficient_privilege")
            if (action == "admin_list") {
                page(pixQuotes.filter { data.optBoolean("include_lost") || it.getString("status") != "LOST" }.map(::pixQuote), data.optInt("offset"), "orders")
            } else {
                val stored = pixQuotes.firstOrNull { it.getString("quote_id") == data.getString("quote_id") } ?: throw Failure(404, "quote_not_found")
                val status = stored.getString("status")
                when (action) {
                    "admin_get" -> Unit
                    "admin_review" -> if (status == "DRAFT") stored.put("status", "REVIEW") else throw Failure(409, "invalid_state")
                    "admin_mark_lost" -> if (status in setOf("DRAFT", "REVIEW")) stored.put("status", "LOST") else throw Failure(409, "invalid_state")
                    "admin_restore_lost" -> if (status == "LOST") stored.put("status", "REVIEW") else throw Failure(409, "invalid_state")
                    // The stand-in's bank never receives a transfer, so nothing can be confirmed, refunded or corrected.
                    "admin_confirm", "admin_refund", "admin_correct" -> throw Failure(409, "bank_transfer_not_found")
                    else -> throw Failure(422, "invalid_action")
                }
                pixQuote(stored)
            }
        }
    }

    private fun pixQuote(stored: JSONObject) = JSONObject(stored.toString()).apply { remove("account") }
        .put("currency", "BRL").put("activation_hours", 12).put("hidden", false).put("server_time", now())
        .put("refunded_cents", 0).put("corrected_cents", 0).put("net_cents", 0)
        .put("beneficiary", JSONObject(PIX_BENEFICIARY))

    // ---- Administration ----

    private fun adminRpc(name: String, admin: Account, body: JSONObject): JSONObject {
        fun target() = accounts[body.getString("p_user")] ?: throw Failure(404, "user_not_found")
        fun done(extra: JSONObject = JSONObject()) = extra.put("ok", true).put("request_id", body.optString("p_request"))
        return when (name) {
            "drivemax_admin_users" -> page(accounts.values.filter { body.optString("p_query").let { q -> q.isBlank() || it.email.contains(q, true) || it.profile?.optString("full_name")?.contains(q, true) == true } }
                .map(::adminUser), body.optInt("p_offset"), "items", 25)
            "drivemax_admin_user", "drivemax_admin_user_detail" -> adminUser(target()).put("user", adminUser(target()))
                .put("modules", JSONArray(modules(target()).map { (m, v) -> JSONObject().put("module", m).put("enabled", v.first).put("expires_at", v.second?.toString() ?: JSONObject.NULL).put("source", if (v.first) source(target(), m) else JSONObject.NULL) }))
                .put("manual_receipts", JSONArray(receipts.filter { it.getString("user_id") == target().id }))
                .put("mercadopago", orders.filter { it.getString("user_id") == target().id }.sortedByDescending { it.optString("created_at") }
                    .let { mine -> JSONObject().put("items", JSONArray(mine.take(25))).put("has_more", mine.size > 25) })
            "drivemax_admin_workspace" -> when (body.getString("p_section")) {
                "finance" -> adminRpc("drivemax_admin_finance", admin, body)
                else -> adminRpc("drivemax_admin_users", admin, body)
            }.put("section", body.getString("p_section"))
            "drivemax_admin_update_user" -> done().also {
                target().profile = JSONObject(target().profile?.toString() ?: "{}").put("full_name", body.getString("p_name"))
                    .put("whatsapp", body.getString("p_phone")).put("vehicle_model", body.getString("p_model"))
                    .put("vehicle_year", body.getInt("p_year")).put("fuel", body.getString("p_fuel"))
            }
            "drivemax_admin_set_block" -> done().also { target().blocked = body.getBoolean("p_blocked") }
            "drivemax_admin_set_module" -> done().also {
                target().overrides[body.getString("p_module")] = body.getBoolean("p_enabled") to Instant.now().plus(body.getLong("p_days"), ChronoUnit.DAYS)
            }
            "drivemax_admin_record_receipt", "drivemax_admin_save_receipt" -> {
                val entry = body.opt("p_entry").takeIf { it is String }?.let { id -> receipts.firstOrNull { it.getString("id") == id } }
                    ?: JSONObject().put("id", UUID.randomUUID().toString()).also { receipts += it }
                entry.put("user_id", target().id).put("amount_cents", body.getLong("p_amount_cents")).put("reference", body.getString("p_reference"))
                    .put("plan", body.optString("p_plan", "unclassified")).put("source", "manual").put("status", "recorded").put("created_at", now()).put("reason", body.getString("p_reason"))
                done(JSONObject().put("id", entry.getString("id")))
            }
            "drivemax_admin_void_receipt" -> done().also {
                (receipts.firstOrNull { it.getString("id") == body.getString("p_entry") } ?: throw Failure(404, "entry_not_found")).put("status", "voided")
            }
            // Receipts carry source "manual", which is how the app tells them from the provider's orders; pages of 25 as the app steps.
            "drivemax_admin_finance" -> page((orders + receipts).sortedByDescending { it.optString("created_at") }.map { item ->
                accounts[item.getString("user_id")].let { JSONObject(item.toString()).put("email", it?.email).put("full_name", it?.profile?.optString("full_name")) }
            }, body.optInt("p_offset"), "items", 25)
                .put("paid_cents", orders.filter { it.getString("status") == "PAID" }.sumOf { it.getLong("amount_cents") })
                .put("manual_cents", receipts.filter { it.getString("status") == "recorded" }.sumOf { it.getLong("amount_cents") })
            "drivemax_admin_account_report" -> accountReport(body.getInt("p_year"), body.getInt("p_first"), body.getInt("p_last"))
            "drivemax_admin_overview" -> JSONObject().put("users", accounts.size).put("blocked", accounts.values.count { it.blocked })
                .put("premium", accounts.values.count { modules(it).getValue("premium").first }).put("server_time", now())
            "drivemax_admin_commercial" -> {
                val action = body.getString("p_action")
                if (action != "read" && body.getLong("p_expected") != commercial.getLong("revision")) throw Failure(409, "revision_changed")
                when (action) {
                    "save" -> commercial.put("draft", body.getJSONObject("p_content"))
                    "publish" -> commercial.put("previous", commercial.getJSONObject("published")).put("draft", body.getJSONObject("p_content"))
                        .put("published", body.getJSONObject("p_content")).put("can_restore", true)
                    // The restored publication is the draft again, as a publication's content is.
                    "restore" -> (commercial.remove("previous") ?: throw Failure(409, "nothing_to_restore"))
                        .let { commercial.put("published", it).put("draft", it).put("can_restore", false) }
                }
                if (action != "read") commercial.put("revision", commercial.getLong("revision") + 1)
                if (action == "publish" || action == "restore") commercial.put("published_revision", commercial.getLong("revision"))
                JSONObject(commercial.toString()).apply { remove("previous") }.put("ok", true)
            }
            "drivemax_admin_message_preview" -> {
                val users = body.getJSONArray("p_users").let { list -> (0 until list.length()).map(list::getString) }
                val recipients = accounts.values.filter { body.getString("p_mode") == "all" || it.id in users }.map { it.id }
                if (recipients.isEmpty()) throw Failure(422, "no_recipients")
                val campaign = JSONObject().put("id", UUID.randomUUID().toString()).put("count", recipients.size)
                campaigns[campaign.getString("id")] = JSONObject(campaign.toString()).put("users", JSONArray(recipients)).put("content", body.getJSONObject("p_content"))
                campaign
            }
            "drivemax_admin_message_dispatch" -> {
                val campaign = campaigns.remove(body.getString("p_campaign")) ?: throw Failure(404, "campaign_not_found")
                if (campaign.getInt("count") != body.getInt("p_confirm_count")) throw Failure(409, "recipients_changed")
                val content = campaign.getJSONObject("content")
                (0 until campaign.getInt("count")).map(campaign.getJSONArray("users")::getString).forEach { user ->
                    notifications += JSONObject().put("id", UUID.randomUUID().toString()).put("user_id", user).put("campaign", campaign.getString("id"))
                        .put("version", content.optString("version")).put("kind", content.optString("kind")).put("created_at", now())
                        .put("read_at", JSONObject.NULL).put("content", content)
                }
                done(JSONObject().put("id", campaign.getString("id")).put("count", campaign.getInt("count")))
            }
            "drivemax_admin_play_purchases", "drivemax_play_purchases" -> throw Failure(403, "play_billing_unavailable")
            else -> throw Failure(404, "function_not_found")
        }
    }

    private class Cash(val plan: String, val user: String, val month: Int, val bank: Long, val refunded: Long, val manual: Long)

    /**
     * The period's cash by plan: paid production orders (by the month of their payment, as their plan's family) and
     * recorded manual receipts (by the month they were recorded, as the plan they were recorded under), months taken
     * in São Paulo. Current users are the customers (not administrators, not blocked) by their premium access.
     */
    private fun accountReport(year: Int, first: Int, last: Int): JSONObject {
        fun month(at: String) = Instant.parse(at).atZone(ZoneId.of("America/Sao_Paulo")).takeIf { it.year == year && it.monthValue in first..last }?.monthValue
        val cash = orders.filter { it.getString("status") == "PAID" && it.getString("environment") == "production" }.mapNotNull { order ->
            month(order.getString("paid_at"))?.let { Cash(order.getString("plan").substringBefore('_'), order.getString("user_id"), it, order.getLong("paid_cents"), order.getLong("refunded_cents"), 0) }
        } + receipts.filter { it.getString("status") == "recorded" }.mapNotNull { receipt ->
            month(receipt.getString("created_at"))?.let { Cash(receipt.getString("plan"), receipt.getString("user_id"), it, 0, 0, receipt.getLong("amount_cents")) }
        }
        val customers = accounts.values.filter { !it.administrator && !it.blocked }.groupBy(::plan)
        fun net(rows: List<Cash>) = rows.sumOf { it.bank - it.refunded + it.manual }
        val plans = listOf("basic", "premium", "unclassified").map { plan ->
            val rows = cash.filter { it.plan == plan }
            JSONObject().put("plan", plan).put("user_count", customers[plan].orEmpty().size).put("payer_count", rows.map { it.user }.distinct().size)
                .put("net_cents", net(rows)).put("months", JSONArray((first..last).map { month ->
                    rows.filter { it.month == month }.let { JSONObject().put("month", month).put("net_cents", net(it)).put("paid_cents", it.sumOf(Cash::bank))
                        .put("refunded_cents", it.sumOf(Cash::refunded)).put("manual_cents", it.sumOf(Cash::manual)) }
                }))
        }
        return JSONObject().put("year", year).put("first_month", first).put("last_month", last).put("basis", "cash_confirmations_sao_paulo")
            .put("plans", JSONArray(plans)).put("total_cents", plans.sumOf { it.getLong("net_cents") }).put("payer_count", cash.map { it.user }.distinct().size)
    }

    private fun adminUser(account: Account) = JSONObject(account.profile?.toString() ?: "{}").apply { remove("cpf") }
        .put("id", account.id).put("user_id", account.id).put("email", account.email).put("blocked", account.blocked)
        .put("administrator", account.administrator).put("created_at", account.created.toString())
        .put("email_confirmed_at", account.confirmedAt?.toString() ?: JSONObject.NULL)
        .put("premium_active", modules(account).getValue("premium").first)
        .put("access", JSONObject().put("plan", plan(account)).put("blocked", account.blocked)
            .put("expires_at", modules(account).getValue("premium").let { (on, until) -> until?.takeIf { on }?.toString() } ?: JSONObject.NULL))

    private fun adminAccounts(admin: Account, body: JSONObject): JSONObject = when (body.getString("action")) {
        "create" -> {
            if (byEmail(body.getString("email")) != null) throw Failure(409, "user_already_exists")
            val account = Account(UUID.randomUUID().toString(), body.getString("email").trim(), body.getString("password"))
            val profile = body.getJSONObject("profile")
            account.profile = JSONObject().put("full_name", profile.getString("name")).put("whatsapp", profile.getString("phone"))
                .put("vehicle_model", profile.getString("model")).put("vehicle_year", profile.getInt("year")).put("fuel", profile.getString("fuel"))
            accounts[account.id] = account
            mail(account.email)
            JSONObject().put("ok", true).put("user_id", account.id).put("request_id", body.getString("request_id"))
        }
        "delete" -> {
            val target = accounts[body.getString("user_id")] ?: throw Failure(404, "user_not_found")
            if (target.administrator) throw Failure(409, "last_administrator")
            accounts.remove(target.id)
            sessions.values.removeAll { it.user == target.id }
            JSONObject().put("ok", true).put("user_id", target.id).put("request_id", body.getString("request_id"))
        }
        else -> throw Failure(422, "invalid_action")
    }

    // ---- Storage: profile photos and message media ----

    private fun storage(method: String, path: String, session: Session, raw: ByteArray): Triple<Int, Any?, String> {
        val account = account(session)
        val own = "${account.id}/avatar.jpg"
        return when {
            method == "POST" && path == "profile-photos/$own" -> { account.avatar = raw; ok(JSONObject().put("Key", "profile-photos/$own")) }
            method == "GET" && path == "authenticated/profile-photos/$own" ->
                account.avatar?.let { Triple(200, it, "image/jpeg") } ?: throw Failure(404, "NoSuchKey")
            method == "DELETE" && path == "profile-photos" -> {
                val asked = JSONObject(String(raw)).getJSONArray("prefixes").let { list -> (0 until list.length()).map(list::getString) }
                val removed = if (own in asked && account.avatar != null) listOf(own) else emptyList()
                if (removed.isNotEmpty()) account.avatar = null
                ok(JSONArray(removed.map { JSONObject().put("name", it) }))
            }
            else -> throw Failure(403, "access_denied")
        }
    }

    private fun messageMedia(account: Account, body: JSONObject): JSONObject = when (body.getString("action")) {
        "capabilities" -> JSONObject().put("upload", true).put("mimes", JSONArray(MEDIA_TYPES.keys))
        "reserve" -> {
            if (body.optString("mime") !in MEDIA_TYPES) throw Failure(422, "unsupported_media")
            val id = body.optString("request").takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
            media.getOrPut(id) {
                JSONObject().put("id", id).put("owner", account.id).put("mime", body.getString("mime")).put("bytes", body.optLong("bytes"))
                    .put("purpose", body.optString("purpose")).put("status", "reserved")
            }.let { JSONObject().put("id", id).put("status", it.getString("status")) }
        }
        "download" -> {
            val item = media[body.getString("id")]?.takeIf { it.getString("status") == "ready" } ?: throw Failure(404, "media_not_found")
            // The link's token is an HMAC of the media id alone and never expires. Supabase
            // Storage signs a token that expires at a time set when the link is made.
            val token = b64(hmac(item.getString("id")))
            JSONObject().put("id", item.getString("id")).put("mime", item.getString("mime")).put("bytes", item.getLong("bytes"))
                .put("url", "$url/storage/v1/object/sign/message-media/${item.getString("owner")}/${item.getString("id")}.${MEDIA_TYPES[item.getString("mime")]}?token=$token")
        }
        else -> throw Failure(422, "invalid_action")
    }

    private fun upload(session: Session, asset: String, raw: ByteArray, type: String): JSONObject {
        val item = media[asset]?.takeIf { it.getString("owner") == session.user } ?: throw Failure(404, "media_not_found")
        if (type != item.getString("mime") || raw.size.toLong() != item.getLong("bytes")) throw Failure(422, "media_mismatch")
        mediaBytes[asset] = raw
        item.put("status", "ready")
        return JSONObject().put("id", asset).put("status", "ready")
    }

    private fun signed(path: String, token: String): Triple<Int, Any?, String> {
        val id = path.substringAfterLast('/').substringBefore('.')
        if (token != b64(hmac(id))) throw Failure(403, "invalid_signature")
        return Triple(200, mediaBytes[id] ?: throw Failure(404, "NoSuchKey"), media.getValue(id).getString("mime"))
    }

    // ---- Helpers ----

    private fun catalogue() = JSONObject().put("prices", JSONObject(PRICES)).put("slots", JSONObject().apply {
        listOf("welcome", "notice", "banner").forEach { slot ->
            put(slot, JSONObject().put("enabled", false).put("app", true).put("site", true).put("title", "").put("body", "")
                .put("button", "").put("target", "none").put("background", "#EAF8F0").put("starts_at", "").put("ends_at", ""))
        }
    })

    private fun now() = Instant.now().toString()
    private fun token() = b64(ByteArray(32).also(random::nextBytes))
    private fun capability() = b64(ByteArray(32).also(random::nextBytes)).take(43)
    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun hmac(text: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray())
    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun base32(bytes: Int): String {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val bits = ByteArray(bytes).also(random::nextBytes).joinToString("") { (it.toInt() and 0xff).toString(2).padStart(8, '0') }
        return bits.chunked(5).joinToString("") { alphabet[it.padEnd(5, '0').toInt(2)].toString() }
    }

    /** RFC 6238 codes (SHA-1, 30 s, 6 digits) for the previous, current and next step. */
    fun totp(secret: String, at: Long = Instant.now().epochSecond): List<String> {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val bits = secret.map { alphabet.indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
        val key = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
        return (-1..1).map { step ->
            val counter = java.nio.ByteBuffer.allocate(8).putLong(at / 30 + step).array()
            val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }.doFinal(counter)
            val offset = hash.last().toInt() and 0xf
            val value = java.nio.ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
            (value % 1_000_000).toString().padStart(6, '0')
        }
    }

    companion object {
        val MODULES = listOf("premium", "copilot", "reports", "appearance", "gps", "camera")
        val PRICES = mapOf("premium_monthly" to 2990L, "premium_semiannual" to 14990L, "premium_annual" to 26990L)
        val PLAN_MONTHS = mapOf("premium_monthly" to 1, "premium_semiannual" to 6, "premium_annual" to 12)
        val MEDIA_TYPES = mapOf("image/jpeg" to "jpg", "image/png" to "png", "application/pdf" to "pdf", "video/mp4" to "mp4", "video/webm" to "webm")
        const val PROVIDER = "mercadopago"
        const val CHECKOUT_BASE = "https://checkout.example/app/pagamento/"
        const val CHECKOUT_PRODUCTION_BASE = "https://checkout.example/app/pagamento-direto/"
        const val LEGAL_BUNDLE = "6f1c2b3a-0d4e-4f5a-8b6c-7d8e9f0a1b2c"
        const val LEGAL_VERSION = "1"
        val LEGAL_DOCUMENTS = listOf(
            listOf("terms", "Termos de Uso", "Termos de Uso do serviço de teste local."),
            listOf("privacy", "Política de Privacidade", "Política de Privacidade do serviço de teste local."),
        )
        // The app accepts quotes only for the beneficiary it names itself (ManualPixRules).
        val PIX_BENEFICIARY = mapOf("name" to "MARIA EXEMPLO SOUZA", "city" to "CAMPINAS", "state" to "SP",
            "pix_key" to "+5511900000000", "whatsapp" to "5511900000000")

        /** Starts a stand-in on 127.0.0.1 with an ephemeral port and points the app at it (system property "drivemax.backend"). */
        fun start(): BackendStandIn {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val standIn = BackendStandIn(server)
            server.createContext("/") { standIn.handle(it) }
            server.executor = java.util.concurrent.Executors.newFixedThreadPool(4) { task -> Thread(task, "backend-stand-in").apply { isDaemon = true } }
            server.start()
            System.setProperty("drivemax.backend", standIn.url)
            return standIn
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = start()
            println("Backend stand-in at ${standIn.url}")
            Thread.currentThread().join()
        }
    }
}
