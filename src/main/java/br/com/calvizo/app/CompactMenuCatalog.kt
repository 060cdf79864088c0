/*
 * Defines the compact menu's entries as grouped lists of Item, each pairing a route with
 * Portuguese and English labels and an icon key, plus plain footer routes and a check for whether
 * the grid fits two columns.
 */
package br.com.calvizo.app

object CompactMenuCatalog {
    /**
     * premium defaults to false and completionRoute to route; no item in these lists overrides
     * completionRoute.
     */
    data class Item(
        val route: String,
        val pt: String,
        val en: String,
        val icon: String,
        val premium: Boolean = false,
        val completionRoute: String = route
    )

    val signal = listOf(
        Item("aparencia", "Painel e tema", "Panel & theme", "palette"),
        Item("calculos", "Dados do cartão", "Card data", "data"),
        Item("refined_criteria", "Faixas e limites", "Bands & limits", "criteria"),
        Item("alertas", "Copiloto e sons", "Copilot & sounds", "voice"),
        Item("permissoes_controles", "Leitura e acesso", "Reading & access", "reading"),
        Item("refined_desired", "Destinos", "Destinations", "destination")
    )

    val work = listOf(
        Item("refined_workday", "Jornada", "Workday", "workday"),
        Item("refined_cost", "Meu custo e metas", "My cost & goals", "cost"),
        Item("sua_viagem", "Sua viagem", "Private trip", "trip"),
        Item("refined_message", "Mensagem", "Message", "message"),
        Item("refined_navigation", "Navegação", "Navigation", "navigation", premium = true),
        Item("video_max", "VideoMAX", "VideoMAX", "video", premium = true),
        Item("refined_reports", "Relatórios", "Reports", "reports")
    )

    val otherTools = listOf(
        Item("viagem_status", "Viagem", "Trip", "trip"),
        Item("zonas", "Zonas observadas", "Observed zones", "destination", premium = true),
        Item("refined_apps", "Aplicativos", "Applications", "apps"),
        Item("refined_finance", "Despesas e custos", "Expenses & costs", "finance"),
        Item("lancamento", "Registro manual", "Manual entry", "entry")
    )

    /**
     * Six fixed entries, with the administration entry appended last only when administrator is
     * true.
     */
    fun user(administrator: Boolean) = listOf(Item("conta", "Minha conta", "My account", "account"), Item("planos", "Minha assinatura", "My subscription", "plans"), Item("indicacoes", "Indique e ganhe", "Refer & earn", "gift"), Item("preferencias_app", "Preferências", "Preferences", "settings"), Item("suporte", "Ajuda e suporte", "Help & support", "help"), Item("sessao", "Gerenciar sessão", "Manage session", "session")) + if (administrator) listOf(Item("administrativo", "Administrativo", "Administration", "admin")) else emptyList()
    val footer = listOf("inicio", "resumo", "historico", "conta_menu")

    /**
     * Example: availableDp 320, cellAvailablePx 140, widths [120, 150] gives false since 150
     * exceeds 140; an empty width list passes because all is true on empty.
     */
    fun twoColumns(availableDp: Float, cellTextWidthsPx: List<Int>, cellAvailablePx: Int) = availableDp >= 300f &&
        cellAvailablePx > 0 && cellTextWidthsPx.all { it <= cellAvailablePx }
}
