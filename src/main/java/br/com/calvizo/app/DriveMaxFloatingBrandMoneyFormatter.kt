/*
 * Adapts the overlay's money method to a (Long) -> String by casting the held receiver.
 */
package br.com.calvizo.app

internal class DriveMaxFloatingBrandMoneyFormatter(private val receiver: Any) : (Long) -> String {
    override fun invoke(cents: Long): String =
        (receiver as DriveMaxFloatingBrandOverlay).money(cents)
}
