/*
 * Runs the account access flows against an HTTP auth transport: sign-up with e-mail confirmation,
 * password recovery with an optional TOTP step for admin candidates, and registration completion
 * or account merging through AuthRepository account requests. Every public flow except
 * avatarRepository and clearRecoveryLocally is @Synchronized on the instance. Recovery state lives
 * in an AtomicReference that moves from empty, to an empty-token placeholder during verification,
 * to a verified session awaiting reset; later steps use compareAndSet to notice whether it was
 * replaced in between. Recovery must run requestRecovery, then verifyRecovery, then resetPassword.
 * Sessions opened only to check an account are logged out locally afterwards, and any logout
 * errors are swallowed.
 */
package br.com.calvizo.app

import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * now must return epoch seconds, which the 60-second throttle and the expiry arithmetic assume.
 * The default beforeMerge always throws, so mergeRegistration stops before any login unless a hook
 * is injected.
 */
class AccountAccessRepository(
    private val auth: AuthRepository,
    private val transport: AuthTransport = SupabaseAuthTransport(),
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
    private val beforeMerge: (String) -> Unit = {
        throw AuthFailure(
            "A unificação requer conferência dos dados deste aparelho. Procure o suporte.",
        )
    },
) {
    // Builds a new AvatarRepository on every call, sharing the same AuthRepository.
    fun avatarRepository() = AvatarRepository(auth)
    // A null value means no recovery is in progress. An entry with an empty token is the
    // verifyRecovery placeholder, and a filled entry is a verified session waiting for
    // resetPassword.
    private val recovery = AtomicReference<Recovery?>(null)
    // Maps "scope:lowercased address" to the epoch second of the last successful send. It lives
    // only in memory and is written only by send.
    private val sentAt = mutableMapOf<String, Long>()

    // AtomicReference.compareAndSet compares references, not data-class equality, so only the
    // exact instance stored earlier matches.
    private data class Recovery(
        val email: String,
        val token: String,
        val expires: Long,
        val factor: String?,
    )

    // Callers use the trimmed value both in the request body and in the throttle key.
    private fun email(value: String): String {
        val clean = value.trim()
        if (!AuthPolicy.validEmail(clean)) {
            throw AuthFailure("Informe um e-mail válido.")
        }
        return clean
    }

    private fun secretId(value: String): String {
        // Accepts exactly 36 characters drawn from hex digits and hyphens, without checking where
        // the hyphens fall; the checked id is later placed into the factor URL path.
        if (!Regex("[a-fA-F0-9-]{36}").matches(value)) {
            throw AuthFailure("Autenticador inválido.")
        }
        return value
    }

    // Sign-up and resend share one throttle per address; each request kind is limited to one per minute.
    private fun send(kind: String, address: String, body: JSONObject) {
        val scope = when (kind) {
            "signup", "resend" -> "confirmation"
            else -> kind
        }
        val key = "$scope:${address.lowercase()}"
        sentAt[key]?.let { previous ->
            if (now() - previous < 60L) {
                throw AuthFailure("Aguarde 60 segundos antes de solicitar outro código.")
            }
        }
        transport.request("POST", "/auth/v1/$kind", null, body)
        // The time is recorded only after the request returns, so a failed request does not start
        // the cooldown.
        sentAt[key] = now()
    }

    @Synchronized
    fun signUp(
        address: String,
        password: String,
        confirmation: String,
        referral: String,
    ) {
        val clean = email(address)
        // The password is checked before the referral, so only the first error is reported.
        RegistrationRules.passwordError(password, confirmation)?.let {
            throw AuthFailure(it)
        }
        // A null result means an invalid key. A blank code is accepted and leaves "data" as an
        // empty object.
        val code = RegistrationRules.referral(referral)
            ?: throw AuthFailure("Confira a chave de indicação.")
        send(
            kind = "signup",
            address = clean,
            body = JSONObject()
                .put("email", clean)
                .put("password", password)
                .put(
                    "data",
                    JSONObject().apply {
                        if (code.isNotBlank()) put("referral_code", code)
                    },
                ),
        )
    }

    @Synchronized
    fun resendConfirmation(address: String) {
        val clean = email(address)
        send(
            kind = "resend",
            address = clean,
            body = JSONObject()
                .put("email", clean)
                .put("type", "signup"),
        )
    }

    @Synchronized
    fun confirmSignUp(address: String, code: String) {
        val clean = email(address)
        if (!AuthPolicy.validEmailCode(code)) {
            throw AuthFailure("Informe o código numérico completo enviado ao e-mail.")
        }
        // The verified session is used only to read the user profile; it is logged out on both the
        // success and failure paths.
        val session = JSONObject(
            transport.request(
                "POST",
                "/auth/v1/verify",
                null,
                JSONObject()
                    .put("email", clean)
                    .put("token", code)
                    .put("type", "signup"),
            ),
        )
        val token = session.getString("access_token")
        try {
            val profile = JSONObject(
                transport.request("GET", "/auth/v1/user", token, null),
            )
            // The e-mail comparison ignores case. optString yields "" for a missing field, and the
            // "null" comparison covers a JSON null rendered as text.
            val emailMatches = profile.getString("email").equals(clean, true)
            val confirmedAt = profile.optString("email_confirmed_at")
            if (!emailMatches || confirmedAt.isBlank() || confirmedAt == "null") {
                throw AuthFailure(
                    "Não foi possível confirmar este e-mail.",
                )
            }
        } catch (error: Throwable) {
            // The logout result is discarded so that the original error is what propagates.
            runCatching {
                transport.request(
                    "POST",
                    "/auth/v1/logout?scope=local",
                    token,
                    JSONObject(),
                )
            }
            throw error
        }
        runCatching {
            transport.request("POST", "/auth/v1/logout?scope=local", token, JSONObject())
        }
    }

    @Synchronized
    fun requestRecovery(address: String) {
        val clean = email(address)
        // Any earlier recovery is cancelled and its session logged out before the throttle check,
        // so this happens even when send then rejects the request.
        cancelRecovery()
        send(
            kind = "recover",
            address = clean,
            body = JSONObject().put("email", clean),
        )
    }

    @Synchronized
    fun verifyRecovery(address: String, code: String): Boolean {
        val clean = email(address)
        if (!AuthPolicy.validEmailCode(code)) {
            throw AuthFailure("Informe o código numérico completo enviado ao e-mail.")
        }
        // The placeholder has an empty token and an expiry of 0. cancelRecovery therefore skips
        // logout for it, and if the verify call or its parsing fails, resetPassword later treats
        // it as expired.
        cancelRecovery()
        // Placeholder entry; a concurrent cancel replaces it so the verified session is not kept.
        val reservation = Recovery(clean, "", 0L, null)
        recovery.set(reservation)
        val body = transport.request(
            "POST",
            "/auth/v1/verify",
            null,
            JSONObject()
                .put("email", clean)
                .put("token", code)
                .put("type", "recovery"),
        )
        val session = JSONObject(body)
        val token = session.getString("access_token")
        try {
            val user = JSONObject(
                transport.request("GET", "/auth/v1/user", token, null),
            )
            val emailMatches = user.getString("email").equals(clean, true)
            val confirmedAt = user.optString("email_confirmed_at")
            if (!emailMatches || confirmedAt.isBlank() || confirmedAt == "null") {
                throw AuthFailure("Não foi possível validar a recuperação.")
            }
            val factors = user.optJSONArray("factors")
            // A TOTP factor is searched for only for admin candidates; the first verified "totp"
            // factor wins. A true return tells the caller that resetPassword will need an
            // authenticator code.
            val factor = if (AuthPolicy.adminCandidate(user.getString("email"))) {
                (0 until (factors?.length() ?: 0)).map { factors!!.getJSONObject(it) }
                    .firstOrNull { item ->
                        item.optString("factor_type") == "totp" &&
                            item.optString("status") == "verified"
                    }
                    ?.let { secretId(it.getString("id")) }
            } else null
            val current = now()
            // expires_in is clamped to 0..300 and defaults to 300; expires_at can only shorten the
            // result. Example: with current 1000, expires_in 3600 becomes 1300, and expires_at
            // 1200 gives 1200. A negative expires_in gives expires = current, which fails below.
            val requestedExpiry = current + session
                .optLong("expires_in", 300L)
                .coerceIn(0L, 300L)
            val expires = minOf(
                requestedExpiry,
                session.optLong("expires_at", requestedExpiry),
            )
            val ready = Recovery(clean, token, expires, factor)
            if (token.isBlank() || ready.expires <= current) {
                throw AuthFailure(
                    "A recuperação expirou. Solicite um novo código.",
                )
            }
            // Succeeds only if the exact placeholder is still stored. Replacement, for example by
            // the unsynchronized clearRecoveryLocally, makes this fail, so the session is logged
            // out instead of kept.
            if (!recovery.compareAndSet(reservation, ready)) {
                throw AuthFailure(
                    "Recuperação cancelada. Solicite um novo código.",
                )
            }
            return factor != null
        } catch (failure: Exception) {
            // Clears the state only if it is still this call's placeholder, leaving any newer
            // value untouched.
            recovery.compareAndSet(reservation, null)
            runCatching {
                transport.request(
                    "POST",
                    "/auth/v1/logout?scope=local",
                    token,
                    JSONObject(),
                )
            }
            throw failure
        }
    }

    @Synchronized
    fun resetPassword(
        password: String,
        confirmation: String,
        authenticatorCode: String = "",
    ): Boolean {
        // The password is validated before the recovery state is read, so a bad password leaves
        // the state as it was.
        RegistrationRules.passwordError(password, confirmation)?.let {
            throw AuthFailure(it)
        }
        val pending = recovery.get()
            ?: throw AuthFailure("Valide o código enviado ao e-mail antes de alterar a senha.")
        if (pending.expires <= now()) {
            cancelRecovery()
            throw AuthFailure("A recuperação expirou. Solicite um novo código.")
        }
        // The clearing callback is obtained before any network step and invoked only after the
        // password has been changed.
        val clearLocalSession = auth.bindLocalSessionClear()
        var token = pending.token
        // The challenge-then-verify exchange returns a new access token that replaces the recovery
        // token. The stored copy has factor set to null, so a retry after a later failure skips
        // TOTP.
        val elevated = if (pending.factor != null) {
            // authenticatorCode is checked only when a factor is pending; for other accounts the
            // default "" is never checked.
            if (!AuthPolicy.validCode(authenticatorCode)) {
                throw AuthFailure(
                    "Informe o código do Google Authenticator administrativo.",
                )
            }
            val factorUrl = "/auth/v1/factors/${pending.factor}"
            val challenge = JSONObject(
                transport.request(
                    "POST",
                    "$factorUrl/challenge",
                    token,
                    JSONObject(),
                ),
            ).getString("id")
            token = JSONObject(
                transport.request(
                    "POST",
                    "$factorUrl/verify",
                    token,
                    JSONObject()
                        .put("challenge_id", challenge)
                        .put("code", authenticatorCode),
                ),
            ).getString("access_token")
            val elevatedRecovery = pending.copy(token = token, factor = null)
            // If the state was replaced during the exchange, the freshly elevated token is logged
            // out and the reset aborts.
            if (!recovery.compareAndSet(pending, elevatedRecovery)) {
                runCatching {
                    transport.request(
                        "POST",
                        "/auth/v1/logout?scope=local",
                        token,
                        JSONObject(),
                    )
                }
                throw AuthFailure(
                    "Recuperação cancelada. Solicite um novo código.",
                )
            }
            elevatedRecovery
        } else {
            pending
        }
        // This identity check also covers the non-TOTP path, because pending is the instance read
        // earlier.
        if (recovery.get() !== elevated) {
            throw AuthFailure("Recuperação cancelada. Solicite um novo código.")
        }
        // Expiry is checked again because the network round trips above take time.
        if (elevated.expires <= now()) {
            cancelRecovery()
            throw AuthFailure("A recuperação expirou. Solicite um novo código.")
        }
        transport.request(
            "PUT",
            "/auth/v1/user",
            token,
            JSONObject().put("password", password),
        )
        // The state is cleared only after the PUT succeeds. If the PUT throws, the recovery stays
        // in place and the reset can be retried until it expires.
        recovery.set(null)
        val globalSignOut = runCatching {
            transport.request(
                "POST",
                "/auth/v1/logout?scope=global",
                token,
                JSONObject(),
            )
        }
        // The return value reports whether the global sign-out succeeded; false means other
        // sessions may still be active. The local session is cleared either way.
        val globalRevoked = globalSignOut.isSuccess
        clearLocalSession()
        return globalRevoked
    }

    @Synchronized
    fun cancelRecovery() {
        // getAndSet takes and clears the state in one step. Placeholders with an empty token need
        // no logout.
        val current = recovery.getAndSet(null)
        if (current?.token?.isNotEmpty() == true) {
            runCatching {
                transport.request(
                    "POST",
                    "/auth/v1/logout?scope=local",
                    current.token,
                    JSONObject(),
                )
            }
        }
    }

    // Drops the state without any network call and without taking the instance lock, so the stored
    // session is not logged out.
    fun clearRecoveryLocally() { recovery.set(null) }

    @Synchronized
    fun registrationStatus(expectedOwner: String): JSONObject {
        // The owner id is checked by AccountMergeRules.id before any request; a bad id fails with
        // code 403.
        if (!AccountMergeRules.id(expectedOwner)) {
            throw AuthFailure("Entre novamente para consultar seu cadastro.", 403)
        }
        return JSONObject(
            auth.accountRequest(
                "drivemax_registration_status",
                JSONObject(),
                expectedOwner,
            ),
        )
    }

    @Synchronized
    fun completeRegistration(
        profile: DriverRegistration,
        expectedOwner: String,
    ): JSONObject {
        if (!AccountMergeRules.id(expectedOwner)) {
            throw AuthFailure("Entre novamente para concluir seu cadastro.", 403)
        }
        profile.error()?.let { throw AuthFailure(it) }
        // Fields are trimmed or normalized before sending. vehicleYear.toInt() would throw
        // NumberFormatException for a non-numeric year.
        val body = auth.accountRequest(
            "drivemax_finish_registration",
            JSONObject()
                .put("p_full_name", profile.fullName.trim())
                .put("p_whatsapp", RegistrationRules.phone(profile.whatsapp))
                .put("p_vehicle_model", profile.vehicleModel.trim())
                .put("p_vehicle_year", profile.vehicleYear.toInt())
                .put("p_fuel", profile.fuel)
                .put("p_cpf", AccountIdentityRules.normalizedCpf(profile.cpf)),
            expectedOwner,
        )
        return JSONObject(body)
    }

    @Synchronized
    fun mergeRegistration(
        profile: DriverRegistration,
        currentPassword: String,
        previousAddress: String,
        previousPassword: String,
        requestId: String,
        expectedOwner: String,
    ): JSONObject {
        profile.error()?.let { throw AuthFailure(it) }
        // Both passwords must be non-blank and at most 4096 characters, and the request id must
        // pass AccountMergeRules.id.
        if (!AccountMergeRules.id(requestId) || currentPassword.isBlank() ||
            currentPassword.length > 4096 ||
            previousPassword.isBlank() ||
            previousPassword.length > 4096
        ) {
            throw AuthFailure("Informe os dados da conta anterior para validar a titularidade.")
        }
        val current = auth.deletionIdentity()
        val currentEmail = current.getString("email")
        val newOwner = current.getString("id")
        // The signed-in identity must still match the owner that opened the form; otherwise the
        // flow stops with 403.
        if (!AccountMergeRules.id(expectedOwner) || newOwner != expectedOwner) {
            throw AuthFailure("A conta mudou. Reabra o cadastro.", 403)
        }
        val previous = previousAddress.trim()
        if (!AccountMergeRules.allowedAddresses(currentEmail, previous)) {
            throw AuthFailure(
                "Use duas contas comuns distintas e confirmadas. " +
                    "Contas administrativas exigem atendimento específico.",
            )
        }
        // The hook runs before re-login, so with the default hook nothing is sent.
        beforeMerge(newOwner)
        // Signing in again proves that the caller knows the current account's password.
        val recheck = auth.login(currentEmail, currentPassword)
        if (!recheck.signedIn) {
            throw AuthFailure("Entre novamente para comprovar o acesso à conta atual.", 403)
        }
        // The merge request is bound to newOwner before the previous account is touched.
        val requestMerge = auth.bindAccountMergeRequest(newOwner)
        var oldToken: String? = null
        try {
            val oldSession = JSONObject(
                transport.request(
                    "POST",
                    "/auth/v1/token?grant_type=password",
                    null,
                    JSONObject()
                        .put("email", previous)
                        .put("password", previousPassword),
                ),
            )
            val token = oldSession.getString("access_token")
            // The token is stored immediately so that the finally block logs it out on any later
            // failure.
            oldToken = token
            val old = JSONObject(
                transport.request("GET", "/auth/v1/user", token, null),
            )
            val oldEmail = old.getString("email")
            val oldConfirmed = old.optString("email_confirmed_at")
                .let { it.isNotBlank() && it != "null" }
            // The previous account must match the given e-mail, be confirmed, differ from the
            // current id and not be an admin candidate.
            if (
                !oldEmail.equals(previous, true) || !oldConfirmed ||
                old.getString("id") == newOwner ||
                AuthPolicy.adminCandidate(oldEmail)
            ) {
                throw AuthFailure(
                    "Não foi possível comprovar a conta anterior para esta unificação.",
                    403,
                )
            }
            // The hook runs again just before the merge request is sent.
            beforeMerge(newOwner)
            val mergeRequest = JSONObject()
                .put("request_id", requestId)
                .put("cpf", AccountIdentityRules.normalizedCpf(profile.cpf))
                .put("old_access_token", token)
            val result = requestMerge(mergeRequest)
            val canonical = result.optString("canonical_user_id")
            val state = result.optString("state")
            val resultRequestId = result.optString("request_id")
            // The previous account must come out as canonical: the result must satisfy
            // AccountMergeRules.complete and the canonical id must equal the old account's id. The
            // current id becomes the duplicate, reported as previous_duplicate_user_id.
            if (!AccountMergeRules.complete(
                    state, resultRequestId, requestId, canonical, newOwner,
                ) || canonical != old.getString("id")
            ) {
                throw AuthFailure(
                    "A unificação precisa de conferência pelo suporte. Os registros " +
                        "foram preservados; não inicie outra solicitação.",
                    409,
                )
            }
            // After the merge the current address signs in with the previous account's password.
            val promoted = auth.login(currentEmail, previousPassword)
            // The flow succeeds only if the new login resolves to the canonical id.
            if (!promoted.signedIn ||
                auth.deletionIdentity().getString("id") != canonical
            ) {
                throw AuthFailure(
                    "Entre com o e-mail atual e a senha da conta anterior para concluir a unificação.",
                    403,
                )
            }
            // The registration is completed under the canonical id, and the response is extended
            // with the merge fields.
            return completeRegistration(profile, canonical)
                .put("merge_complete", true)
                .put("merge_request_id", requestId)
                .put("canonical_user_id", canonical)
                .put("previous_duplicate_user_id", newOwner)
        } finally {
            // This also runs after success, so the previous account's session is never left open
            // here.
            oldToken?.let {
                runCatching {
                    transport.request(
                        "POST",
                        "/auth/v1/logout?scope=local",
                        it,
                        JSONObject(),
                    )
                }
            }
        }
    }
}
