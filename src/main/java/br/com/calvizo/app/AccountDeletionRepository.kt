/*
 * Runs a two-step account deletion. reauthenticate signs in again with the password, checks that
 * the returned user still matches the current identity, and stores a short-lived pending state
 * holding the new token, an optional TOTP factor and a random request id. delete then checks the
 * typed phrase, expiry and identity, completes the factor challenge when one is stored, and calls
 * the gateway. Pending state is replaced only by compareAndSet, so clearing it between steps makes
 * the later step fail.
 */
package br.com.calvizo.app

import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

class AccountDeletionRepository(
    private val identity: () -> JSONObject,
    private val onDeleted: (String) -> Unit,
    private val transport: AuthTransport = SupabaseAuthTransport(),
    private val gateway: AccountDeletionGateway = SupabaseAccountDeletionGateway(),
    private val now: () -> Long = { System.currentTimeMillis() / 1000 }
) {
    // Null means nothing is awaiting deletion. compareAndSet and !== compare instances by
    // reference, so any replacement is detected even when the field values are equal.
    private val pending = AtomicReference<Pending?>()
    @Synchronized fun reauthenticate(password: String): Boolean {
        // Revokes any earlier token, so each password check starts fresh.
        cancel()
        if (password.isEmpty() || password.length > 4_096) throw AuthFailure("Informe sua senha atual.")
        val original = identity()
        val id = original.getString("id")
        val email = original.getString("email")
        // This placeholder is published before sign-in. If clearLocally runs meanwhile, the later
        // compareAndSet fails. If sign-in itself throws, the placeholder stays, and its until of 0
        // makes delete report expiry.
        val attempt = Pending(id, "", null, 0, UUID.randomUUID().toString())
        pending.set(attempt)
        val session = JSONObject(
            transport.request(
                "POST", "/auth/v1/token?grant_type=password", null,
                JSONObject().put("email", email).put("password", password)
            )
        )
        val accessToken = session.getString("access_token")
        try {
            val user = JSONObject(transport.request("GET", "/auth/v1/user", accessToken, null))
            // Identity is read again after the network calls, so an account switch during them
            // aborts.
            if (
                user.getString("id") != id ||
                !user.getString("email").equals(email, ignoreCase = true) ||
                identity().getString("id") != id
            ) {
                throw AuthFailure("A conta mudou. Entre novamente.")
            }
            val privileged = AuthPolicy.adminCandidate(email)
            val factors = user.optJSONArray("factors")
            // Privileged emails take the first verified TOTP factor, and other accounts store
            // none.
            val factor = if (privileged) {
                (0 until (factors?.length() ?: 0)).map { factors!!.getJSONObject(it) }
                    .firstOrNull { it.optString("factor_type") == "totp" && it.optString("status") == "verified" }
                    ?.getString("id")
            } else null
            if (privileged && (factor == null || !factor.matches(Regex("[a-fA-F0-9-]{36}")))) {
                throw AuthFailure("O SuperAdmin precisa do autenticador configurado.")
            }
            // Example: with now 1000, no expires_at and expires_in 3600, this is min(1300, 4600) =
            // 1300, so the window never exceeds five minutes.
            val expiresAt = minOf(
                now() + 5 * 60,
                session.optLong("expires_at", now() + session.optLong("expires_in", 300))
            )
            if (expiresAt <= now() || accessToken.isBlank()) {
                throw AuthFailure("Confirmação expirada. Informe a senha novamente.")
            }
            if (!pending.compareAndSet(attempt, Pending(id, accessToken, factor, expiresAt, attempt.request))) {
                throw AuthFailure("Exclusão cancelada. Confirme a senha novamente.")
            }
            return privileged
        } catch (error: Exception) {
            // Clears only this attempt, revokes the fresh token, and rethrows.
            pending.compareAndSet(attempt, null)
            revoke(accessToken)
            throw error
        }
    }
    @Synchronized fun delete(confirmation: String, authenticatorCode: String = "") {
        if (confirmation != "EXCLUIR MINHA CONTA") throw AuthFailure("Digite EXCLUIR MINHA CONTA para confirmar.")
        var pendingState = pending.get() ?: throw AuthFailure("Confirme sua senha antes de excluir.")
        if (pendingState.until <= now()) { cancel(); throw AuthFailure("Confirmação expirada. Informe a senha novamente.") }
        if (identity().getString("id") != pendingState.user) { cancel(); throw AuthFailure("A conta mudou. Entre novamente.") }
        // The verified token replaces the stored one and the factor is dropped, so a retried
        // delete after a gateway failure skips the code.
        pendingState.factor?.let { factorId ->
            if (!AuthPolicy.validCode(authenticatorCode)) throw AuthFailure("Informe o código do Google Authenticator.")
            val challenge = JSONObject(
                transport.request("POST", "/auth/v1/factors/$factorId/challenge", pendingState.token, JSONObject())
            ).getString("id")
            val verified = JSONObject(
                transport.request(
                    "POST", "/auth/v1/factors/$factorId/verify", pendingState.token,
                    JSONObject().put("challenge_id", challenge).put("code", authenticatorCode)
                )
            ).getString("access_token")
            val verifiedPending = pendingState.copy(token = verified, factor = null)
            if (!pending.compareAndSet(pendingState, verifiedPending)) {
                revoke(verified)
                throw AuthFailure("Exclusão cancelada.")
            }
            pendingState = verifiedPending
        }
        // until is unchanged by verification, so the slow challenge round trip is rechecked here.
        if (pendingState.until <= now()) throw AuthFailure("Confirmação expirada. Informe a senha novamente.")
        if (pending.get() !== pendingState) throw AuthFailure("Exclusão cancelada.")
        val deletion = gateway.delete(pendingState.token, pendingState.request)
        // The gateway must echo this attempt's request id. Otherwise pending is kept for a retry.
        if (deletion.optString("state") != "deleted" || deletion.optString("request_id") != pendingState.request) {
            throw AuthFailure("Exclusão ainda não confirmada. Contate o suporte.")
        }
        // Cleared before onDeleted, so the callback never sees a reusable token.
        pending.compareAndSet(pendingState, null)
        onDeleted(pendingState.user)
    }
    @Synchronized fun cancel() {
        pending.getAndSet(null)?.let { if (it.token.isNotEmpty()) revoke(it.token) }
    }
    // Drops the state without revoking its token and without taking the lock.
    fun clearLocally() = pending.set(null)
    // Best effort: logout errors are swallowed.
    private fun revoke(token: String) {
        runCatching {
            transport.request("POST", "/auth/v1/logout?scope=local", token, JSONObject())
        }
    }
    private data class Pending(
        val user: String,
        val token: String,
        val factor: String?,
        val until: Long,
        val request: String
    )
}
