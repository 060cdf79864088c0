package br.com.calvizo.app

/** Regras puras para os avisos da navegação nativa. */
object NavigationNoticeRules {
    /** Mensagem de acesso bloqueado. */
    const val ACCESS_BLOCKED = "Acesso ao AppMotorista bloqueado. Consulte o suporte."

    /** Após navegar, só o aviso de acesso bloqueado permanece. */
    fun afterNavigation(message: String, blocked: Boolean): String =
        message.takeIf { blocked && it == ACCESS_BLOCKED }.orEmpty()
}
