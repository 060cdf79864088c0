/*
 * Result of picking a checkout browser: none, one to open directly, or a list to choose from.
 */
package br.com.calvizo.app

sealed interface CheckoutBrowserChoice {
    data object Unavailable : CheckoutBrowserChoice

    data class Open(
        val browser: CheckoutBrowserCandidate
    ) : CheckoutBrowserChoice

    data class Choose(
        val browsers: List<CheckoutBrowserCandidate>
    ) : CheckoutBrowserChoice
}
