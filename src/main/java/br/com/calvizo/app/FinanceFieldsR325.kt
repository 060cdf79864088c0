package br.com.calvizo.app

/**
 * The form fields of one finance row as typed: amount as entered, date as canonical ISO text.
 */
data class FinanceFieldsR325(
    val title: String,
    val amount: String,
    val date: String,
    val kind: String,
)
