/*
 * Shows the home hub only on "inicio" for an authenticated user who is neither blocked nor on a
 * sensitive surface.
 */
package br.com.calvizo.app

internal object FloatingHubHomeVisibilityR333 {
    fun allowed(
        page: String,
        authenticated: Boolean,
        blocked: Boolean,
        sensitiveSurface: Boolean
    ): Boolean =
        page == "inicio" && authenticated && !blocked && !sensitiveSurface
}
