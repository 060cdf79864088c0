/*
 * Holds the auth state shown on screen; since every field has a default, AuthView() is the blank
 * signed-out state.
 */
package br.com.calvizo.app

data class AuthView(
    val email: String = "",
    val signedIn: Boolean = false,
    val administrator: Boolean = false,
    val factorId: String? = null,
    val message: String = ""
)
