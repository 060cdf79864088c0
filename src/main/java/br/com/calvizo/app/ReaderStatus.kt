package br.com.calvizo.app

object ReaderStatus {
    fun message(requested: Boolean, connected: Boolean, raw: String): String {
        // A paused request reports paused even while the reader is connected, because connection
        // is only checked afterwards.
        if (!requested) return "Leitura pausada"
        if (!connected) return "Leitor desconectado · toque aqui para reativar no Android"
        // Stale status texts from a paused or disconnected reader are replaced by the connected message
        if (raw.isNotBlank() && raw !in setOf(
                "Leitura pausada", "Acessibilidade desconectada", "Aguardando conexão com o leitor de tela…",
                "Leitor desconectado · toque aqui para reativar no Android")) return raw
        return "Leitor conectado · aguardando oferta"
    }
}
