/*
 * Permits external checkout only for the "direct" channel; the property checks "direct" itself.
 */
package br.com.calvizo.app

object DistributionPolicy {
    fun externalCheckoutAllowed(channel: String): Boolean = channel == "direct"
    val externalCheckoutAllowed: Boolean get() = externalCheckoutAllowed("direct")
}
