/*
 * Goal periods, each carrying its length in months.
 */
package br.com.calvizo.app

enum class GoalPeriodR335(val months: Int) { MONTH(1), QUARTER(3), YEAR(12) }
