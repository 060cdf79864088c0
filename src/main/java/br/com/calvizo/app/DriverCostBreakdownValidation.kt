/*
 * Pairs an optional breakdown result with its validation error messages.
 */
package br.com.calvizo.app

data class DriverCostBreakdownValidation(
    val result: DriverCostBreakdownResult?,
    val errors: List<String>,
)
