/*
 * One maintenance row, stored as entered text; validation later parses amount and interval as
 * numbers.
 */
package br.com.calvizo.app

data class GuidedMaintenance(
    val name: String = "",
    val amount: String = "",
    val interval: String = ""
)
