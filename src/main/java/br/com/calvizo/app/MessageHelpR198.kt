/*
 * Builds the help topic on notifications and attachments, in English when the flag is true and in
 * Portuguese otherwise. Both branches are hand-written text rather than lookups, and each holds
 * three entries in the same order: opening a notice, saving an attachment, and what to do when an
 * attachment fails.
 */
package br.com.calvizo.app

internal object MessageHelpR198 {
    /**
     * The two language lists are parallel, so a change to one entry, such as the 30-day
     * availability period or the button names, must be made to the matching entry in the other
     * branch or the languages will disagree.
     */
    fun topic(english: Boolean) = if (english) HelpTopic("Notifications and attachments", listOf(
        HelpEntry("Open a notification", "Pause offer analysis, then tap the bell next to Settings on Home. A red dot indicates unread notifications. Open the message and use Mark as read after checking it. App update notices include a View update button."),
        HelpEntry("Save an attachment", "Open the notification and tap Save attachment. Choose a folder and confirm the filename. Keep the app connected to the internet while downloading. Files are available in the notification for 30 days after sending. A copy you save remains in your chosen folder."),
        HelpEntry("An attachment did not open", "Refresh your notifications, check the connection and try again. An expired attachment is no longer available. If it still fails, contact support with the app version and the message shown, without sending passwords or access codes.")
    )) else HelpTopic("Avisos e anexos", listOf(
        HelpEntry("Abrir um aviso", "Pause a análise de ofertas e toque no sininho ao lado das configurações no Início. O ponto vermelho indica avisos não lidos. Abra a mensagem e use Marcar como lido após conferir. Avisos de nova versão incluem o botão Ver atualização."),
        HelpEntry("Salvar um anexo", "Abra o aviso e toque em Salvar anexo. Escolha uma pasta e confirme o nome do arquivo. Mantenha o aplicativo conectado à internet durante o download. Os arquivos ficam disponíveis no aviso por 30 dias após o envio. A cópia que você salvar permanece na pasta escolhida."),
        HelpEntry("O anexo não abriu", "Atualize seus avisos, confira a conexão e tente novamente. Um anexo expirado deixa de ficar disponível. Se a falha continuar, informe ao suporte a versão do app e a mensagem exibida, sem enviar senhas ou códigos de acesso.")
    ))
}
