/*
 * Lists period spans from a day to a year, plus a custom one.
 */
package br.com.calvizo.app

enum class ReportPeriodR363 { DAY, WEEK, MONTH, YEAR, CUSTOM }
