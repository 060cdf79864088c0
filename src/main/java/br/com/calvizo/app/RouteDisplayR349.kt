package br.com.calvizo.app

import java.util.Locale

/** Money and per-km rates on the route planning panel, in the app's language. */
object RouteDisplayR349 {
    fun currency(value: Double, english: Boolean): String =
        if (english) String.format(Locale.US, "R$ %,.2f", value) else DisplayAmounts.money(value)

    fun rate(value: Double, english: Boolean): String = "${currency(value, english)}/km"
}
