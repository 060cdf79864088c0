package br.com.calvizo.app

import org.json.JSONObject

object NoticeBellRules {
    /** Retorna apenas identificadores de avisos não lidos; nunca mensagem/título. */
    fun unreadIds(items: List<JSONObject>): Set<String> =
        items.mapNotNull { row ->
            row.optString("").takeIf { it.isNotBlank() && it.length <= 128 && row.has("read_at") && row.isNull("read_at") }
        }.toSet()
}
