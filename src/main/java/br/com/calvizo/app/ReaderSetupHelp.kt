/*
 * Builds the Portuguese setup help text for offer screen reading, choosing one of four fixed
 * messages from the reader's connection state, its authorization state and the Android API level.
 */
package br.com.calvizo.app

/**
 * Holds no state, so message returns the same text for the same arguments no matter the call
 * order.
 */
object ReaderSetupHelp {
    /**
     * Checks run in a fixed order: connected outranks authorized, and the API level matters only
     * when both are false, because their defaults are false. For example, api 34, authorized true
     * and connected false gives the reconnect text. With both flags false, api 33 or above gives
     * the restricted-settings steps, while api 32 gives the shorter text with the overlay note.
     */
    fun message(api: Int, authorized: Boolean = false, connected: Boolean = false): String =
        if (connected) "A leitura de ofertas já está conectada. Volte à Jornada e toque em Iniciar semáforo."
        else if (authorized) "A leitura já está autorizada, mas o leitor está desconectado.\n\nToque em Reconectar leitura. No Android, abra DriveMax · leitura de ofertas, desligue e ligue novamente o serviço. Depois volte ao DriveMax e toque em Iniciar semáforo.\n\nSe voltar a ocorrer, confira nas Informações do app se a bateria permite atividade em segundo plano e evite encerrar o DriveMax pela limpeza de aplicativos enquanto estiver usando o semáforo. Os nomes variam conforme o celular."
        else if (api >= 33) "Para calcular ofertas, o DriveMax precisa da leitura de tela. Autorize somente se confiar no aplicativo.\n\nSe o Android mostrar Configuração restrita:\n1. Toque em Informações do app abaixo.\n2. No Android, abra ⋮ e escolha Permitir configurações restritas, se essa opção aparecer. Confirme no próprio aparelho.\n3. Volte ao DriveMax e abra Ativar leitura de tela. Em Acessibilidade, ative DriveMax · leitura de ofertas.\n\nDepois, volte e toque em Iniciar semáforo. Os nomes podem variar conforme o celular. O DriveMax não concede essa autorização sozinho."
        else "Para calcular ofertas, autorize a leitura de tela somente se confiar no DriveMax.\n\nToque em Ativar leitura de tela. Em Acessibilidade, ative DriveMax · leitura de ofertas. Depois, volte e toque em Iniciar semáforo.\n\nAutorize também Sobreposição. Os nomes podem variar conforme o celular. A leitura óptica automática por janela requer Android 14 ou superior; versões anteriores dependem do texto acessível."
}
