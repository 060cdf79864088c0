/*
 * A browser option keyed by package; enabled and exported default true.
 */
package br.com.calvizo.app

data class CheckoutBrowserCandidate(
    val packageName: String,
    val handlesAllWebUrls: Boolean,
    val enabled: Boolean = true,
    val exported: Boolean = true,
    val customTabs: Boolean = false
)
