/*
 * Checks an admin campaign form for a plain message or an app-update notice, and picks the link an
 * update points to. formIssue runs its checks in a fixed order and returns the first error text,
 * or null when every check passes. It flattens the body with plainBody before calling valid, so
 * typed line breaks don't fail the control-character test.
 */
package br.com.calvizo.app

object CampaignRules {
    fun valid(title: String, body: String, kind: String, version: String): Boolean {
        val value = listOf(title, body).joinToString("")
        // Trimmed title must be 1–80 characters and trimmed body 1–600. A message must have an
        // empty version, and an update needs a version that compareVersions accepts.
        return title.trim().length in 1..80 && body.trim().length in 1..600 &&
            value.none { it == '<' || it == '>' || it.isISOControl() } &&
            ((kind == "message" && version.isEmpty()) ||
                (kind == "update" && AppUpdateRules.compareVersions(version, version) != null))
    }

    fun plainBody(body: String): String = body.replace(Regex("[\\r\\n\\t]+"), " ").trim()

    fun formIssue(
        title: String,
        body: String,
        kind: String,
        version: String,
        reason: String,
        mode: String,
        ids: List<String>,
    ): String? {
        if (title.trim().isEmpty()) return "Preencha o título."
        if (body.trim().isEmpty()) return "Preencha a mensagem."
        // Comparing the version with itself only tests whether it parses; a null result counts as
        // malformed.
        if (kind == "update" && AppUpdateRules.compareVersions(version, version) == null) {
            return "Informe a versão no formato 0.15.52."
        }
        val plainBody = plainBody(body)
        if (!valid(title, plainBody, kind, version)) {
            return "Revise o título e a mensagem: respeite os limites e use texto simples, sem os sinais < e >."
        }
        if (!AdminRules.validReason(reason)) return "Informe o motivo do comunicado (3 a 300 caracteres)."
        if (mode !in setOf("one", "selected", "all")) return "Escolha os destinatários."
        // Duplicate or invalid ids are rejected before the counts below, so ["a","a"] never counts
        // as two recipients.
        if (ids.distinct().size != ids.size || ids.any { !AdminRules.validId(it) }) {
            return "Revise os destinatários selecionados."
        }
        if (mode == "one" && ids.size != 1) return "Busque e selecione um usuário."
        if (mode == "selected" && ids.size !in 1..1000) return "Selecione de 1 a 1.000 usuários."
        if (mode == "all" && ids.isNotEmpty()) return "Revise a seleção de destinatários."
        return null
    }

    fun target(channel: String): String = when (channel) {
        "direct" -> "https://downloads.example/app/"
        else -> "https://play.google.com/store/apps/details?id=br.com.calvizo.app"
    }
}
