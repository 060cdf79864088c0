/*
 * Filters invite JSON from a backend response down to invites that can be shared, chooses one, and
 * builds the Portuguese share message. available reads either an "active_invites" array or a
 * single "invite" object. It keeps only entries that pass shareable and drops repeated codes,
 * keeping the first of each. select then prefers a given code and otherwise takes the first
 * remaining invite.
 */
package br.com.calvizo.app

import org.json.JSONObject

internal object ReferralInviteRules {
    /**
     * A code passes only if it is exactly 32 uppercase hex characters, its status is "available"
     * and it is not used.
     */
    fun shareable(code: String, status: String, used: Boolean): Boolean =
        Regex("[0-9A-F]{32}").matches(code) && status == "available" && !used

    fun available(data: JSONObject): List<JSONObject> {
        val invites = if (data.has("active_invites")) {
            val array = data.optJSONArray("active_invites")
            if (array != null) {
                (0 until array.length()).mapNotNull(array::optJSONObject)
            } else {
                // If "active_invites" is present but not an array, this yields no invites, and the
                // single "invite" key is not checked.
                emptyList()
            }
        } else {
            listOfNotNull(data.optJSONObject("invite"))
        }
        return invites
            .filter { invite ->
                val code = invite.optString("code")
                val status = invite.optString("status")
                // A missing "used" flag defaults to true, so such an invite is rejected.
                val used = invite.optBoolean("used", true)
                shareable(code, status, used)
            }
            .distinctBy { it.optString("code") }
    }

    fun select(data: JSONObject, preferred: String = ""): JSONObject? {
        val invites = available(data)
        // If no code matches, this falls back to the first invite, or returns null when none
        // remain.
        return invites.firstOrNull { it.optString("code") == preferred } ?: invites.firstOrNull()
    }

    fun shareText(code: String): String =
        "Conheça o DriveMax! Use meu convite $code no cadastro ou em Assinaturas durante " +
            "seu teste elegível: você tem um único teste de 30 dias por CPF e eu ganho 30 " +
            "dias de Premium após a validação. Depois dos 30 dias, você segue no Básico " +
            "gratuito, salvo assinatura ou bônus Premium vigente. Indique seus amigos para " +
            "ganhar mais Premium!"
}
