/*
 * A titled report group of labelled values; init rejects a negative quantity.
 */
package br.com.calvizo.app

data class ReportGroupR363(
    val title: String,
    val quantity: Int,
    val fields: List<Pair<String, ReportValueR363>>,
    val start: Long? = null,
    val end: Long? = null,
) {
    init { require(quantity >= 0) }
}
