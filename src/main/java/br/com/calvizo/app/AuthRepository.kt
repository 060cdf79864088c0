/*
 * Keeps one sign-in session in a `SessionStore` and makes every backend call through
 * `AuthTransport` with a current access token, refreshing that token when it is near expiry. Each
 * saved or cleared session bumps a process-wide generation counter under a shared lock. A request
 * method records a `SessionStamp` before its network work and checks it again afterwards. If the
 * stored session or the counter changed in between, the result is dropped with an `AuthFailure`.
 * `login`, `inspect`, `enroll` and `verify` form the password and TOTP flow, and the `internal`
 * methods wrap feature calls in the same stamp checks.
 */
package br.com.calvizo.app

import android.util.Base64
import org.json.JSONObject

class AuthRepository(
    private val store: SessionStore,
    private val transport: AuthTransport = SupabaseAuthTransport(),
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    // Holds the last parsed session. `token()` overwrites it from the store on every call, so it
    // acts as a cache and not as the source of truth. Unparsable stored text yields null here
    // rather than an exception.
    private var session: JSONObject? = store.load()?.let { runCatching { JSONObject(it) }.getOrNull() }

    // Snapshot of the stored session text plus the generation at capture time. A snapshot taken
    // before a save and checked after it fails, because the save increments the generation even
    // when the text comes out identical.
    private data class SessionStamp(val contents: String?, val generation: Long)

    // Reads the store and the counter under one lock, so the pair is consistent with what `save`
    // and `clear` write together.
    private fun stamp() = synchronized(sessionLock) { SessionStamp(store.load(), sessionGeneration) }

    // Besides taking a stamp, requires that the stored access token is the one the caller is about
    // to send. A token fetched by `token()` that was replaced or cleared before this point is
    // rejected instead of being bound to a newer session. Re-entering `sessionLock` through
    // `stamp()` is allowed because JVM monitors are reentrant.
    private fun stampFor(access: String): SessionStamp = synchronized(sessionLock) {
        val stamp = stamp()
        if (stamp.contents == null || JSONObject(stamp.contents).optString("access_token") != access) {
            throw AuthFailure("A sessão mudou. Atualize o acesso.")
        }
        stamp
    }

    // A stamp stays valid only while neither the stored session nor its generation has changed.
    private fun matches(expected: SessionStamp) =
        sessionGeneration == expected.generation && store.load() == expected.contents

    // Returns a check the caller can run later. It reports true only while nothing has been saved
    // or cleared since this call.
    internal fun sessionGuard(): () -> Boolean {
        val expected = stamp()
        return { synchronized(sessionLock) { matches(expected) } }
    }

    // With no stamp it clears unconditionally. With a stamp it clears only if the session is still
    // that one, so a stale failure cannot wipe a session saved meanwhile. It returns the stamp of
    // whatever is stored afterwards, which `login` uses as the baseline for its save.
    private fun clear(expected: SessionStamp? = null): SessionStamp = synchronized(sessionLock) {
        if (expected == null || matches(expected)) {
            store.clear()
            session = null
            sessionGeneration += 1
        }
        SessionStamp(store.load(), sessionGeneration)
    }

    // Persists only the access token, the refresh token and an absolute expiry, never the rest of
    // the response. A missing token key throws from `getString`, and a blank token throws
    // `AuthFailure`.
    private fun save(response: String, expected: SessionStamp) {
        val data = JSONObject(response)
        val access = data.getString("access_token")
        val refresh = data.getString("refresh_token")
        if (access.isBlank() || refresh.isBlank()) throw AuthFailure("Sessão inválida.")
        val safe = JSONObject()
            .put("access_token", access)
            .put("refresh_token", refresh)
            .put("expires_at", data.optLong("expires_at", now() + data.optLong("expires_in", 3600)))
        synchronized(sessionLock) {
            // Refuses to overwrite a session that changed after the caller's stamp, for example
            // one saved by a concurrent login on another instance.
            if (!matches(expected)) {
                throw AuthFailure("A sessão mudou. Entre novamente na conta desejada.")
            }
            val text = safe.toString()
            store.save(text)
            session = safe
            sessionGeneration += 1
        }
    }

    // Reloads the session from the store on every call, so changes made through another instance
    // are picked up. If no session is stored, it throws asking the user to sign in.
    private fun token(): String {
        val expected = stamp()
        session = expected.contents?.let { runCatching { JSONObject(it) }.getOrNull() }
        val s = session ?: throw AuthFailure("Entre na sua conta.")
        // Refresh when the token expires within the next minute.
        if (s.optLong("expires_at") <= now() + 60) {
            try {
                // The refresh response is saved against the stamp taken before the request. A
                // session changed during the request makes the save throw instead of storing the
                // older refresh result.
                save(
                    transport.request(
                        "POST",
                        "/auth/v1/token?grant_type=refresh_token",
                        null,
                        JSONObject().put("refresh_token", s.getString("refresh_token")),
                    ),
                    expected,
                )
            } catch (error: Exception) {
                val currentStatus = (error as? AuthFailure)?.status
                // Only 400, 401 and 403 clear the stored session, and only if it is still the one
                // that failed. Other failures, such as network errors, keep the session so a later
                // call can retry.
                if (error is AuthFailure && currentStatus in setOf(400, 401, 403)) {
                    clear(expected)
                }
                throw error
            }
        }
        // Here `session` is either the unrefreshed object parsed above or the object just written
        // by `save`.
        return session!!.getString("access_token")
    }

    @Synchronized
    fun login(email: String, password: String): AuthView {
        // The email is trimmed before validation and before sending. The password must have 1 to
        // 4096 characters.
        if (!AuthPolicy.validEmail(email.trim()) || password.isEmpty() || password.length > 4096) {
            throw AuthFailure("Informe e-mail e senha válidos.")
        }
        // Drops any existing session first, then binds the new save to the post-clear stamp. A
        // login racing on another instance makes one of the two saves fail rather than mixing
        // sessions.
        val expected = clear()
        save(
            transport.request(
                "POST",
                "/auth/v1/token?grant_type=password",
                null,
                JSONObject().put("email", email.trim()).put("password", password),
            ),
            expected,
        )
        return inspect()
    }

    @Synchronized
    fun inspect(): AuthView {
        // With nothing stored it returns a default `AuthView` and makes no network call.
        if (stamp().contents == null) return AuthView()
        val segundoFator = token()
        val expected = stampFor(segundoFator)
        val raw = transport.request("GET", "/auth/v1/user", segundoFator, null)
        val user = JSONObject(raw)
        val email = user.getString("email")
        // JSON null comes back from `optString` as the text "null", so both blank and "null" mean
        // the email is unconfirmed. In that case the local session is cleared, if unchanged,
        // before throwing.
        if (user.optString("email_confirmed_at").isBlank() ||
            user.optString("email_confirmed_at") == "null"
        ) {
            clear(expected)
            throw AuthFailure("Confirme o e-mail antes de entrar.")
        }
        // Picks the first TOTP factor whose status is verified. Its id is reported only when the
        // second-factor step is still pending.
        val factors = user.optJSONArray("factors")
        val verified = (0 until (factors?.length() ?: 0)).map { index -> factors!!.getJSONObject(index) }
            .firstOrNull { it.optString("factor_type") == "totp" && it.optString("status") == "verified" }
            ?.getString("")
        // Admin status needs both the local email policy and the server RPC replying exactly
        // "true" after trimming. The RPC is skipped when the email is not a candidate.
        val administrative = AuthPolicy.adminCandidate(email)
        val administrator = administrative && transport.request(
            "POST",
            "/rest/v1/rpc/drivemax_is_administrator",
            segundoFator,
            JSONObject(),
        ).trim() == "true"
        // Decodes part of the access token as URL-safe Base64 JSON and tests a field of it. Any
        // decoding or parsing error yields false instead of propagating.
        val claimsAal2 = runCatching {
            val claims = segundoFator.split(*charArrayOf())[1]
            val payload = String(Base64.decode(claims, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
            JSONObject(payload).optString("") == ""
        }.getOrDefault(false)
        val pendingFactor = synchronized(sessionLock) {
            if (!matches(expected)) {
                throw AuthFailure("A sessão mudou. Atualize o acesso.")
            }
            // A factor id is returned only for an admin candidate the server does not yet treat as
            // administrator and whose token fails the claim test. `verify` is expected to complete
            // that step.
            verified.takeIf { administrative && !administrator && !claimsAal2 }
        }
        return AuthView(
            email,
            true,
            administrator,
            pendingFactor,
            if (claimsAal2 && administrative && !administrator) {
                "Esta conta não tem acesso ao Administrativo."
            } else {
                ""
            },
        )
    }

    @Synchronized
    fun enroll(): TotpSetup {
        // Enrollment is refused for non-candidates and when `inspect` already reports a verified
        // factor waiting for verification.
        val status = inspect()
        if (!AuthPolicy.adminCandidate(status.email) || status.factorId != null) {
            throw AuthFailure("Use o autenticador já vinculado à sua conta.")
        }
        val segundoFator = token()
        val expected = stampFor(segundoFator)
        val user = JSONObject(transport.request("GET", "/auth/v1/user", segundoFator, null))
        // The email is re-checked against a fresh user record because `inspect` ran before this
        // token was fetched.
        if (!AuthPolicy.adminCandidate(user.optString("email"))) {
            throw AuthFailure("O autenticador é exclusivo do acesso administrativo.")
        }
        synchronized(sessionLock) {
            if (!matches(expected)) throw AuthFailure("A sessão mudou. Atualize o acesso.")
        }
        // Unverified TOTP factors are deleted before a new one is created. Each id passes `safeId`
        // before it is placed into the URL path.
        val factors = user.optJSONArray("factors")
        for (index in 0 until (factors?.length() ?: 0)) {
            val factor = factors!!.getJSONObject(index)
            if (factor.optString("factor_type") == "totp" &&
                factor.optString("status") == "unverified"
            ) {
                val oldId = safeId(factor.getString(""))
                transport.request("DELETE", "/auth/v1/factors/$oldId", segundoFator, null)
            }
        }
        val created = JSONObject(
            transport.request(
                "POST",
                "/auth/v1/factors",
                segundoFator,
                JSONObject()
                    .put("factor_type", "totp")
                    .put("friendly_name", "DriveMax Google Authenticator")
                    .put("issuer", "DriveMax"),
            ),
        )
        // The new factor's secret is returned only if the session is unchanged after creation.
        synchronized(sessionLock) {
            if (!matches(expected)) throw AuthFailure("A sessão mudou. Atualize o acesso.")
        }
        val factorId = safeId(created.getString(""))
        return TotpSetup(factorId, created.getJSONObject("totp").getString("secret"))
    }

    @Synchronized
    fun verify(factorId: String, code: String): AuthView {
        // `inspect` runs first, so an unconfirmed email or a changed session fails before any
        // challenge is created.
        if (!AuthPolicy.adminCandidate(inspect().email)) {
            throw AuthFailure("O autenticador é exclusivo do acesso administrativo.")
        }
        // The code format is checked locally before any network call, so an invalid code creates
        // no challenge.
        if (!AuthPolicy.validCode(code)) throw AuthFailure("Informe os 6 dígitos do Google Authenticator.")
        val safeFactor = safeId(factorId)
        val challenge = JSONObject(
            transport.request(
                "POST",
                "/auth/v1/factors/$safeFactor/challenge",
                token(),
                JSONObject(),
            ),
        ).getString("")
        // The challenge request used its own `token()` call. This fetch and stamp bind the verify
        // step to the session present right before it.
        val segundoFator = token()
        val expected = stampFor(segundoFator)
        // The verify response carries a new session, which `save` stores only if nothing changed
        // since the stamp. `inspect` then reports the result.
        save(
            transport.request(
                "POST",
                "/auth/v1/factors/$safeFactor/verify",
                segundoFator,
                JSONObject().put("challenge_id", challenge).put("code", code),
            ),
            expected,
        )
        return inspect()
    }

    @Synchronized
    fun logout(): Boolean {
        // The stamp and the unconditional clear happen under one lock hold, so the token sent to
        // the server is exactly the one removed locally.
        val expected = synchronized(sessionLock) {
            stamp().also { clear() }
        }
        // It returns true when nothing was stored. A server failure returns false, but the local
        // session is already gone either way.
        return try {
            expected.contents?.let {
                transport.request(
                    "POST",
                    "/auth/v1/logout?scope=local",
                    JSONObject(it).getString("access_token"),
                    JSONObject(),
                )
            }
            true
        } catch (error: Exception) {
            false
        }
    }

    @Synchronized
    fun overview(): JSONObject = JSONObject(
        transport.request("POST", "/rest/v1/rpc/drivemax_admin_overview", token(), JSONObject()),
    )

    @Synchronized
    internal fun adminRequest(rpc: String, body: JSONObject): JSONObject {
        // Any RPC name outside this set throws `IllegalArgumentException` before a token is
        // fetched.
        require(
            rpc in setOf(
                "drivemax_admin_users",
                "drivemax_admin_user",
                "drivemax_admin_update_user",
                "drivemax_admin_set_block",
                "drivemax_admin_set_module",
                "drivemax_admin_finance",
                "drivemax_admin_record_receipt",
                "drivemax_admin_void_receipt",
                "drivemax_admin_workspace",
                "drivemax_admin_account_report",
                "drivemax_admin_user_detail",
                "drivemax_admin_save_receipt",
                "drivemax_admin_commercial",
                "drivemax_admin_message_preview",
                "drivemax_admin_message_dispatch",
            ),
        )
        // `token()` runs inside the try, so a failed refresh with status 401 is also rewritten
        // into the SuperAdmin message. Exceptions that are not `AuthFailure` pass through
        // unchanged.
        return try {
            JSONObject(
                transport.request("POST", "/rest/v1/rpc/$rpc", token(), body),
            )
        } catch (error: AuthFailure) {
            val message = when (error.status) {
                400, 422 -> "Revise os campos, o prazo e o motivo da alteração administrativa."
                401 -> "Esta operação não foi autorizada. Revalide o acesso SuperAdmin com senha e autenticador."
                403 -> "Esta operação não foi autorizada para a conta escolhida ou para seu acesso. Nenhuma alteração foi aplicada."
                409 -> "Já existe um registro ou solicitação com essa identificação. Confira o histórico antes de repetir."
                else -> error.safeMessage
            }
            // The original HTTP status is kept on the rewritten failure, so callers can still
            // branch on it.
            throw AuthFailure(message, error.status)
        }
    }

    @Synchronized
    internal fun adminAccountRequest(body: JSONObject): JSONObject {
        // Server-confirmed admin status is required. A candidate whose second factor is pending is
        // rejected here with 403.
        if (!inspect().administrator) {
            throw AuthFailure("Revalide o acesso SuperAdmin com senha e autenticador.", 403)
        }
        val segundoFator = token()
        val expected = stampFor(segundoFator)
        return JSONObject(
            transport.request(
                "POST",
                "/functions/v1/drivemax-admin-accounts",
                segundoFator,
                body,
            ),
        ).also {
            // The response is parsed before this check, but it is discarded by the throw if the
            // session changed during the call.
            synchronized(sessionLock) {
                if (!matches(expected)) {
                    throw AuthFailure("A sessão mudou. Atualize o acesso.")
                }
            }
        }
    }

    @Synchronized
    internal fun effectiveAccess(): JSONObject = JSONObject(
        transport.request("POST", "/rest/v1/rpc/drivemax_effective_access", token(), JSONObject()),
    )

    @Synchronized
    internal fun accountRequest(rpc: String, body: JSONObject, expectedOwner: String? = null): String {
        // Only two RPC names are accepted, and anything else throws `IllegalArgumentException`.
        require(rpc in setOf("drivemax_registration_status", "drivemax_finish_registration"))
        val segundoFator = token()
        val freshness = stampFor(segundoFator)
        val user = JSONObject(transport.request("GET", "/auth/v1/user", segundoFator, null))
        val userId = safeId(user.getString(""))
        // When an owner is given, the current user's id must equal it, so a screen opened for one
        // account cannot act on another.
        if (expectedOwner != null && userId != expectedOwner) {
            throw AuthFailure("A conta mudou. Reabra o cadastro.", 403)
        }
        if (user.optString("email_confirmed_at").isBlank() ||
            user.optString("email_confirmed_at") == "null") {
            throw AuthFailure("Confirme seu e-mail antes de consultar o cadastro.", 403)
        }
        // The stamp is checked before the RPC and again after it. A session switch during either
        // the user fetch or the RPC rejects the result.
        synchronized(sessionLock) {
            if (!matches(freshness)) {
                throw AuthFailure("A sessão mudou. Reabra o cadastro.", 403)
            }
        }
        return transport.request("POST", "/rest/v1/rpc/$rpc", segundoFator, body).also {
            synchronized(sessionLock) {
                if (!matches(freshness)) {
                    throw AuthFailure("A sessão mudou. Reabra o cadastro.", 403)
                }
            }
        }
    }

    @Synchronized
    internal fun bindAccountMergeRequest(expectedOwner: String): (JSONObject) -> JSONObject {
        // Token, stamp and owner are fixed once at bind time. The returned function reuses that
        // same token on every call.
        val segundoFator = token()
        val freshness = stampFor(segundoFator)
        val user = JSONObject(transport.request("GET", "/auth/v1/user", segundoFator, null))
        if (user.getString("") != expectedOwner) {
            throw AuthFailure("A sessão mudou. Atualize o acesso.")
        }
        synchronized(sessionLock) {
            if (!matches(freshness)) {
                throw AuthFailure("A sessão mudou. Atualize o acesso.")
            }
        }
        // Each call takes this instance's monitor, the one `@Synchronized` uses, and requires the
        // bind-time stamp before and after the request. Example: any later refresh or login
        // increments the generation, so the bound function fails from then on instead of sending a
        // replaced token.
        return { body ->
            synchronized(this) {
                synchronized(sessionLock) {
                    if (!matches(freshness)) {
                        throw AuthFailure("A sessão mudou. Atualize o acesso.")
                    }
                }
                JSONObject(
                    transport.request(
                        "POST",
                        "/functions/v1/drivemax-account-merge",
                        segundoFator,
                        body,
                    ),
                ).also {
                    synchronized(sessionLock) {
                        if (!matches(freshness)) {
                            throw AuthFailure("A sessão mudou. Atualize o acesso.")
                        }
                    }
                }
            }
        }
    }

    @Synchronized
    internal fun avatarRequest(
        action: AvatarAction,
        jpeg: ByteArray?,
        avatarTransport: AvatarTransport,
    ): ByteArray? {
        val segundoFator = token()
        val freshness = stampFor(segundoFator)
        val user = JSONObject(transport.request("GET", "/auth/v1/user", segundoFator, null))
        val userId = safeId(user.getString(""))
        // Both uploads and loads require a confirmed email.
        if (user.optString("email_confirmed_at").isBlank() ||
            user.optString("email_confirmed_at") == "null") {
            throw AuthFailure("Confirme seu e-mail antes de adicionar a foto.")
        }
        synchronized(sessionLock) {
            if (!matches(freshness)) {
                throw AuthFailure("A sessão mudou. Atualize o acesso.")
            }
        }
        val email = user.optString("email")
        // Admin candidates must also be confirmed administrators by the server, otherwise avatar
        // access fails with 403.
        if (AuthPolicy.adminCandidate(email)) {
            val elevated = transport.request(
                "POST", "/rest/v1/rpc/drivemax_is_administrator", segundoFator, JSONObject(),
            ).trim() == "true"
            synchronized(sessionLock) {
                if (!matches(freshness)) throw AuthFailure("A sessão mudou. Atualize o acesso.")
            }
            if (!elevated) {
                throw AuthFailure("Valide o Google Authenticator em Minha conta para acessar sua foto.", 403)
            }
        }
        // The user id comes from the server's user record, not from the caller, and has passed
        // `safeId`.
        return avatarTransport.request(action, userId, segundoFator, jpeg).also {
            synchronized(sessionLock) {
                if (!matches(freshness)) {
                    throw AuthFailure("A sessão mudou. Atualize o acesso.")
                }
            }
        }
    }

    @Synchronized
    internal fun profileGreeting(avatarTransport: AvatarTransport): Pair<String, ByteArray?> {
        // The first stamp spans both inner requests. Each inner request also stamps for itself,
        // and the final check rejects a session change anywhere in between.
        val freshness = stampFor(token())
        val status = JSONObject(
            accountRequest("drivemax_registration_status", JSONObject()),
        )
        // A failed avatar load, such as one for an unconfirmed or unelevated account, only drops
        // the photo. Exceptions that are not `AuthFailure` still propagate.
        val avatar = try {
            avatarRequest(AvatarAction.LOAD, null, avatarTransport)
        } catch (failure: AuthFailure) {
            null
        }
        synchronized(sessionLock) {
            if (!matches(freshness)) {
                throw AuthFailure("A sessão mudou. Atualize o acesso.")
            }
        }
        // A missing name comes back as an empty string, and a JSON null as the text "null", which
        // is mapped away here. Both end as an empty greeting name.
        val name = status.optString("full_name").takeIf { it != "null" }
        return name.orEmpty() to avatar
    }

    @Synchronized
    internal fun bindLocalSessionClear(): () -> Unit {
        val expected = stamp()
        // The returned function clears only the session seen at bind time, so running it after a
        // new login does nothing.
        return { synchronized(this) { clear(expected) } }
    }

    // Always throws a 403 `AuthFailure`, so nothing in the body is sent.
    @Synchronized
    internal fun playBillingRequest(
        body: JSONObject,
        expectedOwner: String? = null,
    ): PlayBillingResponse =
        throw AuthFailure("Utilize o pagamento disponível nesta versão.", 403)

    @Synchronized
    internal fun playPurchaseHistoryRequest(
        body: JSONObject,
        expectedOwner: String? = null,
        administrator: Boolean = false,
    ): PlayBillingResponse {
        // Only callers passing `administrator` = true get past this point, and the body is then
        // validated by `PlayPurchaseHistoryRules`.
        if (!administrator) {
            throw AuthFailure("Utilize os pagamentos disponíveis nesta versão.", 403)
        }
        PlayPurchaseHistoryRules.validateRequest(body, administrator)
        val segundoFator = token()
        val freshness = stampFor(segundoFator)
        val user = JSONObject(transport.request("GET", "/auth/v1/user", segundoFator, null))
        val userId = safeId(user.getString(""))
        if (expectedOwner != null && userId != expectedOwner) {
            throw AuthFailure("A sessão mudou. Reabra suas compras.", 403)
        }
        synchronized(sessionLock) {
            if (!matches(freshness)) throw AuthFailure("A sessão mudou. Reabra suas compras.", 403)
        }
        // The caller's flag is confirmed with the server before the purchase RPC is sent.
        if (administrator) {
            val elevated = transport.request(
                "POST",
                "/rest/v1/rpc/drivemax_is_administrator",
                segundoFator,
                JSONObject(),
            ).trim() == "true"
            synchronized(sessionLock) {
                if (!matches(freshness)) throw AuthFailure("A sessão mudou. Reabra suas compras.", 403)
            }
            if (!elevated) {
                throw AuthFailure("Revalide o acesso administrativo com senha e autenticador.", 403)
            }
        }
        val endpoint = if (administrator) {
            "/rest/v1/rpc/drivemax_admin_play_purchases"
        } else {
            "/rest/v1/rpc/drivemax_play_purchases"
        }
        val data = JSONObject(transport.request("POST", endpoint, segundoFator, body))
        synchronized(sessionLock) {
            if (!matches(freshness)) throw AuthFailure("A sessão mudou. Reabra suas compras.", 403)
        }
        // The response must name the same user id as the session, otherwise it is rejected as
        // belonging to another account.
        if (data.optString("user_id") != userId) {
            throw AuthFailure("A sessão mudou. Reabra suas compras.", 403)
        }
        return PlayBillingResponse(userId, data)
    }

    @Synchronized
    internal fun businessRequest(path: String, body: JSONObject): JSONObject {
        // Only these fixed paths are accepted. Anything else throws `IllegalArgumentException`
        // before a token is fetched.
        require(
            path in setOf(
                "/functions/v1/drivemax-payments",
                "/functions/v1/drivemax-payments-direct",
                "/rest/v1/rpc/drivemax_payment_list",
                "/rest/v1/rpc/drivemax_referral_status",
                "/rest/v1/rpc/drivemax_create_referral_invite",
                "/rest/v1/rpc/drivemax_subscription_status",
                "/rest/v1/rpc/drivemax_redeem_referral_invite",
                "/rest/v1/rpc/drivemax_checkout_pending",
                "/rest/v1/rpc/drivemax_manual_pix",
            ),
        )
        val segundoFator = token()
        val expected = stampFor(segundoFator)
        // The parsed response is returned only if the session is unchanged afterwards.
        return JSONObject(transport.request("POST", path, segundoFator, body)).also {
            synchronized(sessionLock) {
                if (!matches(expected)) throw AuthFailure("A sessão mudou. Atualize o acesso.")
            }
        }
    }

    @Synchronized
    internal fun legalRequest(rpc: String, body: JSONObject, expectedOwner: String?): LegalResponse {
        // The RPC name must be one of three, and the result is paired with the server-reported
        // user id.
        require(rpc in setOf("drivemax_legal_current", "drivemax_legal_accept", "drivemax_legal_receipts"))
        val segundoFator = token()
        val expected = stampFor(segundoFator)
        val user = JSONObject(transport.request("GET", "/auth/v1/user", segundoFator, null))
        val userId = safeId(user.getString(""))
        if (expectedOwner != null && userId != expectedOwner) {
            throw AuthFailure("A sessão mudou. Reabra os documentos.", 403)
        }
        synchronized(sessionLock) {
            if (!matches(expected)) throw AuthFailure("A sessão mudou. Reabra os documentos.", 403)
        }
        val data = JSONObject(transport.request("POST", "/rest/v1/rpc/$rpc", segundoFator, body))
        synchronized(sessionLock) {
            if (!matches(expected)) throw AuthFailure("A sessão mudou. Reabra os documentos.", 403)
        }
        return LegalResponse(userId, data)
    }

    @Synchronized
    internal fun notificationRequest(
        rpc: String,
        body: JSONObject,
        owner: String,
    ): JSONObject {
        // Unlike the other owner checks, `owner` is required here, and it is compared with the
        // validated user id.
        require(rpc in setOf("drivemax_notifications_list", "drivemax_notification_read"))
        val segundoFator = token()
        val expected = stampFor(segundoFator)
        val user = JSONObject(transport.request("GET", "/auth/v1/user", segundoFator, null))
        if (safeId(user.getString("")) != owner) {
            throw AuthFailure("A sessão mudou. Reabra os avisos.", 403)
        }
        synchronized(sessionLock) {
            if (!matches(expected)) throw AuthFailure("A sessão mudou. Reabra os avisos.", 403)
        }
        return JSONObject(
            transport.request("POST", "/rest/v1/rpc/$rpc", segundoFator, body),
        ).also {
            synchronized(sessionLock) {
                if (!matches(expected)) {
                    throw AuthFailure("A sessão mudou. Reabra os avisos.", 403)
                }
            }
        }
    }

    @Synchronized
    internal fun messageMediaRequest(
        body: JSONObject,
        binary: ByteArray?,
        mime: String?,
        administrator: Boolean,
        owner: String?,
        media: MessageMediaTransport,
    ): JSONObject {
        val segundoFator = token()
        val expected = stampFor(segundoFator)
        val user = JSONObject(transport.request("GET", "/auth/v1/user", segundoFator, null))
        if (owner != null && user.getString("") != owner) {
            throw AuthFailure("A sessão mudou. Reabra os avisos.", 403)
        }
        // The admin check runs only when the caller asks for admin upload rights. A failed check
        // rejects the upload before any media is sent.
        if (administrator) {
            val elevated = transport.request(
                "POST", "/rest/v1/rpc/drivemax_is_administrator", segundoFator, JSONObject(),
            )
            if (elevated.trim() != "true") {
                throw AuthFailure("Valide senha e autenticador antes de enviar anexos.", 403)
            }
        }
        synchronized(sessionLock) {
            if (!matches(expected)) throw AuthFailure("A sessão mudou. Reabra os avisos.", 403)
        }
        // The media transport receives the token and the caller's body as given. Only the session
        // stamp is checked around the call.
        return media.request(segundoFator, body, binary, mime).also {
            synchronized(sessionLock) {
                if (!matches(expected)) throw AuthFailure("A sessão mudou. Reabra os avisos.", 403)
            }
        }
    }

    @Synchronized
    internal fun messageMediaFetch(
        id: String,
        campaign: String?,
        owner: String?,
        media: MessageMediaTransport,
    ): Pair<String, ByteArray> {
        val segundoFator = token()
        val stamp = stampFor(segundoFator)
        val user = JSONObject(transport.request("GET", "/auth/v1/user", segundoFator, null))
        if (owner != null && user.getString("") != owner) {
            throw AuthFailure("A sessão mudou. Reabra os avisos.", 403)
        }
        // A null campaign is allowed only for server-confirmed administrators.
        if (campaign == null) {
            val administrator = transport.request(
                "POST",
                "/rest/v1/rpc/drivemax_is_administrator",
                segundoFator,
                JSONObject(),
            )
            if (administrator.trim() != "true") {
                throw AuthFailure("Revalide seu acesso administrativo.", 403)
            }
        }
        synchronized(sessionLock) {
            if (!matches(stamp)) throw AuthFailure("A sessão mudou. Reabra os avisos.", 403)
        }
        val ticket = media.request(
            segundoFator,
            JSONObject()
                .put("action", "download")
                .put("", id)
                .put("campaign", campaign ?: JSONObject.NULL),
        )
        // The ticket must echo the requested id and announce a size from 1 to the mime type's
        // limit. Otherwise `require` throws `IllegalArgumentException`.
        require(
            ticket.getString("") == id &&
                ticket.getInt("bytes") in 1..MessageMediaRules.limit(ticket.getString("mime")),
        )
        val mime = ticket.getString("mime")
        val expected = ticket.getInt("bytes")
        synchronized(sessionLock) {
            if (!matches(stamp)) throw AuthFailure("A sessão mudou. Reabra os avisos.", 403)
        }
        // The stamp is checked just before and just after the download. A session switch after the
        // ticket was issued discards the bytes.
        val bytes = media.download(ticket.getString("url"), expected)
        synchronized(sessionLock) {
            if (!matches(stamp)) throw AuthFailure("A sessão mudou. Reabra os avisos.", 403)
        }
        // The byte count must match the ticket exactly. Example: a ticket of 2048 bytes and a
        // download of 2000 bytes throws.
        if (bytes.size != expected) {
            throw AuthFailure("O anexo não foi recebido por completo.")
        }
        return mime to bytes
    }

    @Synchronized
    internal fun deletionIdentity(): JSONObject {
        val segundoFator = token()
        val stamp = stampFor(segundoFator)
        val user = JSONObject(transport.request("GET", "/auth/v1/user", segundoFator, null))
        synchronized(sessionLock) {
            if (!matches(stamp)) throw AuthFailure("A sessão mudou. Atualize o acesso.")
        }
        return JSONObject().put("", user.getString("")).put("email", user.getString("email"))
    }

    @Synchronized
    internal fun clearLocalAfterDeletion(userId: String) {
        // Reading the stored token and clearing it happen under one lock hold, so a session saved
        // in between cannot be removed.
        synchronized(sessionLock) {
            val stamp = stamp()
            // Subject of the stored access token, or null when it cannot be read.
            val stored = runCatching {
                val claims = JSONObject(stamp.contents ?: "{}").getString("access_token").split(*charArrayOf())[1]
                JSONObject(
                    String(
                        Base64.decode(claims, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
                    ),
                ).getString("sub")
            }.getOrNull()
            // The stored session is cleared only when its subject equals `userId`. An unreadable
            // token gives null, which never equals a non-null id, so nothing is cleared.
            if (stored == userId) {
                clear(stamp)
            }
        }
    }

    // Used before any server id goes into a URL path or is compared with an owner. A mismatch
    // throws `AuthFailure`.
    private fun safeId(id: String): String {
        if (!Regex("").matches(id)) {
            throw AuthFailure("Identificador inválido.")
        }
        return id
    }

    companion object {
        /**
         * Incremented by every `save` and every clear that happens. It is process-wide, so a
         * change made through any instance invalidates stamps held by all of them.
         */
        private var sessionGeneration: Long = 0
        private val sessionLock = Any()
    }
}
