/*
 * Provides English text for a floating camera shortcut and its notification. It also covers
 * payment messages about resuming an earlier order, too many attempts, unavailable payment methods
 * and failed status checks. A blank line groups the entries, camera first and payment second, but
 * they form a single map with no behaviour of its own.
 */
package br.com.calvizo.app

/**
 * Camera shortcut and payment phrases. Keys are the Portuguese product strings;
 * values are their English translations.
 */
internal object UiCatalogR266 {
    /**
     * Each payment failure message tells the user to refresh or check the status before paying
     * again, and the English keeps that instruction. Several keys are whole paragraphs. Because
     * lookup compares whole strings, changing one word, accent or space in the Portuguese text
     * means that text no longer finds its translation here. Both the payment-method name and the
     * provider name stay untranslated in the English values. The same key must not appear twice,
     * since mapOf would keep only the later value.
     */
    val phrases: Map<String, String> = mapOf(
        "Atalho da câmera DriveMax" to "DriveMax camera shortcut",
        "Atalho flutuante da câmera" to "Floating camera shortcut",
        "Abrir câmera da viagem" to "Open trip camera",
        "Ver vídeos gravados" to "View recorded videos",
        "Ocultar atalho da câmera" to "Hide camera shortcut",
        "Câmera gravando · abrir controles" to "Camera recording · open controls",
        "Abra Câmera da viagem no DriveMax." to "Open Trip camera in DriveMax.",
        "DriveMax · atalho da câmera" to "DriveMax · camera shortcut",
        "Abra os controles para iniciar, parar ou consultar os vídeos." to
            "Open the controls to start, stop or view videos.",

        "Existe um pagamento anterior no Mercado Pago. Abra Meu pagamento para conferir ou retomar esse pedido." to
            "There is an earlier Mercado Pago payment. Open My payment to review or resume that order.",
        "Retomar pagamento anterior no Mercado Pago" to "Resume the earlier payment in Mercado Pago",
        "Muitas tentativas de pagamento. Aguarde e atualize a situação antes de tentar novamente." to
            "Too many payment attempts. Wait and refresh the status before trying again.",
        "O pagamento por Pix ou cartão está indisponível no momento. Seus pedidos continuam disponíveis." to
            "Pix or card payment is currently unavailable. Your existing orders are still available.",
        "Não foi possível confirmar a situação do pagamento. Atualize seus pedidos antes de tentar pagar novamente." to
            "The payment status could not be confirmed. Refresh your orders before trying to pay again.",
        "Não foi possível preparar o pagamento. Atualize e tente novamente." to
            "The payment could not be prepared. Refresh and try again.",
        "Não foi possível conferir os pagamentos em andamento. Atualize antes de tentar novamente." to
            "Pending payments could not be checked. Refresh before trying again.",
        "Não foi possível conferir este pedido. Atualize seus pagamentos." to
            "This order could not be verified. Refresh your payments.",
        "Não foi possível consultar seus pagamentos. Atualize e tente novamente." to
            "Your payments could not be retrieved. Refresh and try again.",
        "Não foi possível atualizar o pagamento. Confira a situação antes de pagar novamente." to
            "The payment could not be refreshed. Check its status before paying again.",
        "Não foi possível preparar um novo pagamento. Seus pedidos continuam disponíveis." to
            "A new payment could not be prepared. Your existing orders are still available.",
        "Escolha o período e confira o valor. No formulário, escolha Pix ou cartão, sem login no Mercado Pago. O banco poderá solicitar uma confirmação de segurança. O plano é liberado após a confirmação; não repita a compra enquanto o pedido estiver pendente." to
            "Choose the period and check the amount. Select Pix or card in the form, without signing in to Mercado Pago. Your bank may request a security check. The plan is activated after confirmation; do not repeat the purchase while the order is pending.",
        "Escolha Pix ou cartão no formulário de pagamento. Não é necessário entrar em uma conta Mercado Pago. Informe os dados de pagamento somente nessa página." to
            "Select Pix or card in the payment form. You do not need to sign in to a Mercado Pago account. Enter payment details only on that page."
    )
}
