/*
 * Maps Portuguese interface text to English for several areas of the notice composer. These are
 * the attachment and background-image controls, the message preview and its named background
 * themes, and a few vehicle-cost messages. All content sits in one immutable map with no logic of
 * its own.
 */
package br.com.calvizo.app

/**
 * Attachment and appearance phrases: Portuguese source text mapped to its English translation.
 */
internal object UiCatalogR193 {
    /**
     * The file messages follow a flow of selecting, preparing, retrying or removing a file. They
     * state limits of three attachments, 5 MB photos and 10 MB documents or videos, but these are
     * text only and nothing here enforces them. Some keys carry typographic characters, such as
     * the single ellipsis character in the preparing message. A key typed with three periods
     * instead would not match. Theme names are translated freely rather than word for word, and
     * the uppercase assessment label keeps its capitals in English.
     */
    val phrases: Map<String, String> = mapOf(
        "Remover fundo" to "Remove background",
        "Remover anexo {{0}}" to "Remove attachment {{0}}",
        "Remover seleção" to "Remove selection",
        "Tentar preparar novamente" to "Try preparing again",
        "Preparando arquivo…" to "Preparing file…",
        "Arquivo selecionado" to "File selected",
        "Anexo removido do comunicado." to "Attachment removed from the notification.",
        "Imagem de fundo removida do comunicado." to "Background image removed from the notification.",
        "Seleção de arquivo removida." to "File selection removed.",
        "Conclua ou remova o arquivo selecionado." to "Finish preparing or remove the selected file.",
        "Não foi possível preparar o arquivo. Tente novamente ou remova a seleção." to
            "Unable to prepare the file. Try again or remove the selection.",
        "Versão · obrigatória" to "Version · required",
        "Exemplo: 0.15.61" to "Example: 0.15.61",
        "Para liberar a revisão: {{0}}" to "Before reviewing: {{0}}",
        "Imagem própria" to "Custom image",
        "Anexar arquivo" to "Attach file",
        "Imagem de fundo" to "Background image",
        "Anexos indisponíveis no momento." to "Attachments are currently unavailable.",
        "Até 3 anexos: fotos até 5 MB; documentos e vídeos até 10 MB. Disponíveis por 30 dias após o envio." to
            "Up to 3 attachments: photos up to 5 MB; documents and videos up to 10 MB. Available for 30 days after sending.",
        "Arquivo preparado. Revise o comunicado antes de enviar." to
            "File prepared. Review the notification before sending.",
        "Não foi possível preparar o arquivo." to "Unable to prepare the file.",
        "Visualizar mensagem" to "Preview message",
        "Prévia da mensagem" to "Message preview",
        "Fundo da mensagem" to "Message background",
        "Original · verde" to "Original · brushed green",
        "Precisão · azul" to "Precision · brushed blue",
        "Sofisticação · marrom" to "Sophistication · brown",
        "Tecnologia · azul claro" to "Technology · light blue",
        "Prata escovado" to "Aluminium · silver",
        "Grafite" to "Executive graphite",
        "Black escovado" to "Brushed black",
        "Premium · dourado" to "Premium · gold",
        "Branco essencial" to "Essential white",
        "Jornada · três sinais" to "Workday · three signals",
        "SEM AVALIAÇÃO" to "NOT ASSESSED",
        "Revisar cadastro anterior" to "Review previous record",
        "No veículo alugado, IPVA, seguro, licenciamento e depreciação ficam fora do custo do motorista. Seus valores anteriores foram preservados." to
            "For a rented vehicle, vehicle tax, insurance, licensing and depreciation are excluded from the driver's cost. Your previous amounts are preserved.",
        "Custo salvo." to "Cost saved."
    )
}
