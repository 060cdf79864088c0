/*
 * Lists three vehicle ownership kinds for cost calculation: owned, financed, rented.
 */
package br.com.calvizo.app

enum class CostVehicleOwnership { OWNED, FINANCED, RENTED }
