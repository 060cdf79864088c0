/*
 * Draft vehicle payment row that keeps month and amount as raw strings, both empty by default.
 */
package br.com.calvizo.app

data class VehiclePaymentDraftRow(val month: String = "", val amount: String = "")
