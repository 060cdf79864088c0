/*
 * Holds a fixed lookup table that maps Portuguese interface text to English. It covers
 * payment-status messages and the admin notice and pricing forms. The object exposes one read-only
 * map, built when the object is first accessed. Nothing here performs a lookup or decides when
 * English is shown.
 */
package br.com.calvizo.app

/**
 * Payment and admin phrases: Portuguese source text mapped to its English translation.
 */
internal object UiCatalogR177 {
    /**
     * Keys must equal the source text exactly, including accents, the middle dot and final
     * punctuation, because a map lookup compares whole strings. The version format and the 3 to
     * 300 character reason rule are only described in these messages; nothing here enforces them.
     * The title and reason field labels also appear as keys in UiCatalogR180. The welcome-card
     * editing label appears there too, with a different English value.
     */
    val phrases: Map<String, String> = mapOf(
        "Recolher meu pagamento" to "Collapse my payment",
        "Meu pagamento" to "My payment",
        "Situação do pagamento" to "Payment status",
        "PG: pagamento confirmado. Consulte abaixo a validade do seu plano." to
            "PG: payment confirmed. Check your plan validity below.",
        "Aguarde a confirmação do pagamento. Abrir ou voltar do checkout não confirma a compra. Consulte a situação antes de pagar novamente." to
            "Wait for payment confirmation. Opening or returning from checkout does not confirm a purchase. Check the status before paying again.",
        "Continuar para pagamento" to "Continue to payment",
        "Escolha o período e confira o valor. Você preenche os dados e conclui o pagamento no checkout. O plano é liberado após a confirmação; não repita a compra enquanto o pedido estiver pendente." to
            "Choose the period and check the amount. Enter your details and complete payment in checkout. Access is granted after confirmation; do not repeat the purchase while the order is pending.",
        "Somente para consulta. Conecte-se para ler e aceitar os documentos vigentes." to
            "For reference only. Connect to read and accept the current documents.",
        "Preencha o título." to "Enter a title.",
        "Preencha a mensagem." to "Enter a message.",
        "Informe a versão no formato 0.15.52." to "Enter the version in the format 0.15.52.",
        "Revise o título e a mensagem: respeite os limites e use texto simples, sem os sinais < e >." to
            "Review the title and message: respect the limits and use plain text without the < and > signs.",
        "Informe o motivo do comunicado (3 a 300 caracteres)." to
            "Enter a reason for the notice (3 to 300 characters).",
        "Escolha os destinatários." to "Choose the recipients.",
        "Revise os destinatários selecionados." to "Review the selected recipients.",
        "Busque e selecione um usuário." to "Find and select one user.",
        "Selecione de 1 a 1.000 usuários." to "Select 1 to 1,000 users.",
        "Revise a seleção de destinatários." to "Review the recipient selection.",
        "Título · obrigatório" to "Title · required",
        "Motivo · obrigatório (mínimo 3 caracteres)" to "Reason · required (at least 3 characters)",
        "Preços e cartões" to "Prices and cards",
        "Editar preços, promoções e boas-vindas" to "Edit prices, promotions and welcome cards"
    )
}
