/*
 * Three period values, with ordinals DAY 0, MONTH 1 and YEAR 2.
 */
package br.com.calvizo.app

enum class SummaryPeriodR344 { DAY, MONTH, YEAR }
