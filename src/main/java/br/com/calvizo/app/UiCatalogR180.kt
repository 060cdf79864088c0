/*
 * Supplies English wording for the commercial settings area. This covers the user communication
 * composer, with its recipient choices, confirmation dialog and delivery result. It also covers
 * the price and catalogue card editor and its validation messages. Like the other catalogue
 * objects, it only holds data, in one map keyed by the Portuguese text.
 */
package br.com.calvizo.app

/**
 * Commercial and admin phrases: Portuguese source text mapped to its English translation.
 */
internal object UiCatalogR180 {
    /**
     * Entries containing {{0}} keep the same token in the English value. A caller that replaces
     * {{0}} in the looked-up text therefore works for either language. Dropping or renaming the
     * token on one side would leave the number or version out of that language. mapOf keeps the
     * last value when a key repeats, so adding a key already present here would silently replace
     * the earlier entry. Format hints such as #RRGGBB and the UTC example are copied verbatim,
     * because they describe the input the form expects rather than prose.
     */
    val phrases: Map<String, String> = mapOf(
        "Voltar ao Comercial" to "Back to Commercial settings",
        "Comunicados aos usuários" to "User communications",
        "Destinatários" to "Recipients",
        "Um usuário" to "One user",
        "Selecionados" to "Selected users",
        "Todos os cadastrados" to "All registered users",
        "Buscar nome ou e-mail" to "Search by name or email",
        "Não foi possível consultar usuários." to "Unable to look up users.",
        "{{0}} selecionado(s)" to "{{0}} selected",
        "Tipo" to "Type",
        "Atualização do aplicativo" to "App update",
        "Mensagem" to "Message",
        "Título · obrigatório" to "Title · required",
        "Versão · exemplo 0.15.49" to "Version · example 0.15.49",
        "Motivo · obrigatório (mínimo 3 caracteres)" to "Reason · required (at least 3 characters)",
        "Disponibilizado na caixa de avisos ao abrir o app. Não envia e-mail nem instala atualizações automaticamente." to
            "Available in the notifications inbox when the app opens. Does not send email or install updates automatically.",
        "Comunicados ainda não disponíveis." to "Communications are not available yet.",
        "Revisar destinatários e mensagem" to "Review recipients and message",
        "Confirmar comunicado?" to "Confirm communication?",
        "{{0}} destinatário(s)" to "{{0}} recipient(s)",
        "Mais {{0}} destinatário(s) selecionado(s)." to "{{0}} more selected recipient(s).",
        "Versão {{0}} · site DriveMax / Google Play" to
            "Version {{0}} · DriveMax website / Google Play",
        "Confirmar envio" to "Confirm delivery",
        "Comunicado disponibilizado para {{0}} usuário(s)." to
            "Communication made available to {{0}} user(s).",
        "Não foi possível confirmar. Repetir usa a mesma solicitação." to
            "Unable to confirm. Retrying uses the same request.",
        "Preços e cartões" to "Prices and cards",
        "Editar preços, promoções e boas-vindas" to "Edit prices, promotions and welcome messages",
        "Card de boas-vindas" to "Welcome card",
        "Aviso" to "Notice",
        "Banner de promoção" to "Promotion banner",
        "Exibir no aplicativo" to "Show in the app",
        "Exibir no site" to "Show on the website",
        "Cor de fundo · #RRGGBB" to "Background color · #RRGGBB",
        "Fim UTC · opcional (2026-10-24T12:00:00Z)" to "End UTC · optional (2026-10-24T12:00:00Z)",
        "Revise os preços: use um valor positivo com até duas casas decimais." to
            "Review prices: enter a positive amount with up to two decimal places.",
        "Revise os cartões do catálogo." to "Review the catalogue cards.",
        "Preencha título e texto dos cartões ativos." to "Enter a title and text for active cards.",
        "Informe a cor de fundo no formato #RRGGBB." to "Enter the background color in #RRGGBB format.",
        "Revise início e fim no formato UTC informado." to
            "Review the start and end using the indicated UTC format.",
        "Revise os preços e cartões do catálogo." to "Review the catalogue prices and cards.",
        "Avisos · tentar novamente" to "Notifications · try again"
    )
}
