/*
 * Holds zone filters: provider, day count, orders flag and selected cell.
 */
package br.com.calvizo.app

data class ZonesSelectionR360(
    val provider: String = "all",
    val days: Int = 1,
    val orders: Boolean = false,
    val selected: ZonesRulesR346.Cell? = null
)
