/*
 * Picks the browser for checkout from candidates that are usable and distinct by package name. A
 * usable default package wins, a single survivor opens directly, and several are returned for
 * choosing.
 */
package br.com.calvizo.app

object CheckoutBrowserRules {

    /** Chooses only among browsers that support Custom Tabs. */
    fun chooseForCheckout(
        candidates: List<CheckoutBrowserCandidate>,
        defaultPackage: String?,
    ): CheckoutBrowserChoice = choose(candidates.filter { it.customTabs }, defaultPackage)

    fun choose(candidates: List<CheckoutBrowserCandidate>, defaultPackage: String?): CheckoutBrowserChoice {
        val available = candidates.filter {
            it.packageName.isNotBlank() && it.handlesAllWebUrls && it.enabled && it.exported
        }.distinctBy { it.packageName }
        if (available.isEmpty()) return CheckoutBrowserChoice.Unavailable

        // A null or unmatched defaultPackage falls through to the size check.
        available.firstOrNull { it.packageName == defaultPackage }?.let { return CheckoutBrowserChoice.Open(it) }
        if (available.size == 1) return CheckoutBrowserChoice.Open(available.single())
        return CheckoutBrowserChoice.Choose(available)
    }
}
