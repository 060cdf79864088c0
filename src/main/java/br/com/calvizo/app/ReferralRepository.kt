/*
 * Wraps referral backend calls so each request is tied to the account identity the caller expects.
 * The secondary constructor sends requests through businessRequest and takes the identity from
 * PaymentRules.owner of the signed-in email. It throws a 401 AuthFailure when no one is signed in.
 * call checks the identity both before and after the request. If the account signs out or switches
 * while the request runs, the response is discarded with a 403.
 */
package br.com.calvizo.app

import org.json.JSONObject

internal class ReferralRepository(
    private val request: (path: String, body: JSONObject) -> JSONObject,
    private val owner: () -> String
) {
    constructor(auth: AuthRepository) : this(
        request = { path, body -> auth.businessRequest(path, body) },
        owner = {
            val view = auth.inspect()
            if (!view.signedIn) {
                throw AuthFailure("Entre na sua conta para gerar convites.", 401)
            }
            PaymentRules.owner(view.email)
        }
    )

    fun identity(): String = owner.invoke()

    private fun call(path: String, body: JSONObject, expected: String): JSONObject {
        if (identity() != expected) {
            throw AuthFailure("A sessão mudou. Atualize suas indicações.", 403)
        }
        val response = request.invoke(path, body)
        if (identity() != expected) {
            throw AuthFailure("A sessão mudou. Atualize suas indicações.", 403)
        }
        return response
    }

    fun status(expected: String): JSONObject =
        call("/rest/v1/rpc/drivemax_referral_status", JSONObject(), expected)

    fun create(expected: String, id: String): JSONObject {
        // An id that fails PaymentRules.validRequest makes require throw IllegalArgumentException
        // before any request is sent.
        require(PaymentRules.validRequest(id))
        val response = call(
            path = "/rest/v1/rpc/drivemax_create_referral_invite",
            body = JSONObject().put("p_request", id),
            expected = expected
        )
        if (!Regex("[0-9A-F]{32}").matches(response.optString("code"))) {
            throw AuthFailure("Não foi possível gerar o convite. Tente novamente.")
        }
        return response
    }
}
