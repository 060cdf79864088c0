/*
 * Decides administrative access: screens show only for a non-blank owner confirmed as
 * administrator, callbacks count only when owner and session still match, and a 401 or 403 status
 * means denial.
 */
package br.com.calvizo.app

internal object AdministrativeNavigationPolicy {
    private val restricted = setOf("administrativo", "pagamentos_admin")

    fun mayShow(owner: String?, administrator: Boolean, checking: Boolean) =
        !owner.isNullOrBlank() && administrator && !checking

    fun callbackCurrent(
        administrator: Boolean,
        requestOwner: String?,
        currentOwner: String?,
        sameSession: Boolean
    ) = administrator && !requestOwner.isNullOrBlank() &&
        requestOwner == currentOwner && sameSession

    fun authorizationDenied(status: Int?) = status == 401 || status == 403

    // Drops administrative routes unless the same owner is an administrator or still being checked.
    fun restrict(
        routes: List<String>,
        ownerChanged: Boolean,
        administrator: Boolean,
        checking: Boolean
    ): List<String> {
        if (!ownerChanged && (checking || administrator)) return routes
        // For example, routes [administrativo, pedidos] after an owner change become [pedidos],
        // and if only restricted routes were present, conta_menu is returned instead.
        return routes.filterNot { it in restricted }
            .ifEmpty { listOf("conta_menu") }
    }
}
