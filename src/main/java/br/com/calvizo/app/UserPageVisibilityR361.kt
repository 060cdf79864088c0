/*
 * Maps the page "aprendizado" to "permissoes_controles", and any other page passes through
 * unchanged.
 */
package br.com.calvizo.app

object UserPageVisibilityR361 {
    fun destination(page: String): String =
        if (page == "aprendizado") "permissoes_controles" else page
}
