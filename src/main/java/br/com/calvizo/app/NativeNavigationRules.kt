/*
 * Maps a page key to the bottom-bar tab it belongs to and to the page a back step falls to when
 * the stack holds only that page; both lookups are pure string matches with prefix fallbacks.
 */
package br.com.calvizo.app

object NativeNavigationRules {
    /**
     * Explicit groups are checked first; any other "refined_" page goes to "inicio", account pages
     * go to "conta_menu", and an unknown key is its own tab, e.g. "planos" gives "conta_menu" and
     * "xyz" gives "xyz".
     */
    fun tab(page: String): String = when (page) {
        "captured_batch", "decisoes" -> "historico"
        "diario", "lancamento", "analise", "refined_finance" -> "historico"
        "refined_result", "refined_workday", "refined_workday_summary" -> "inicio"
        "configuracoes", "aparencia", "calculos", "alertas", "permissoes_controles", "aprendizado",
        "viagem_status", "zonas", "copiloto", "perfil", "overlay", "sua_viagem" -> "inicio"
        else -> if (page.startsWith("refined_")) "inicio" else
            when (page) {
                "planos", "pagamento", "meus_pagamentos", "conta", "cadastro", "indicacoes", "suporte",
                "preferencias_app", "sessao", "cancelamento", "termos", "termos_cadastro", "excluir_conta",
                -> "conta_menu"

                else -> page
            }
    }

    /**
     * Walking parents climbs toward "inicio", e.g. "refined_band_km" to "refined_criteria" to
     * "refined_signal" to "inicio"; unmatched "refined_" pages fall to "refined_tools", anything
     * else to "inicio", so "inicio" maps to itself.
     */
    fun parent(page: String): String = when (page) {
        "refined_workday", "refined_result", "refined_signal", "refined_tools" -> "inicio"
        "refined_manual_cost", "refined_band_km", "refined_band_hour",
        "refined_minimum", "refined_band_rating", "refined_limits", "refined_assessment",
        -> "refined_criteria"

        "refined_workday_summary" -> "refined_workday"
        "zonas", "viagem_status" -> "refined_tools"
        "refined_criteria", "refined_alerts" -> "refined_signal"
        "meus_pagamentos", "termos_cadastro", "excluir_conta", "cancelamento" -> "conta"
        "preferencias_app", "sessao" -> "conta_menu"
        "pagamento" -> "planos"
        "diario", "lancamento" -> "historico"
        "pagamentos_admin" -> "administrativo"
        "permissoes_controles", "aparencia", "calculos", "alertas" -> "configuracoes"
        "aprendizado" -> "permissoes_controles"
        else -> if (page.startsWith("refined_")) "refined_tools" else "inicio"
    }
}
