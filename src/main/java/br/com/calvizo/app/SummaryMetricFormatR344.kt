/*
 * The five display formats a summary metric value can take.
 */
package br.com.calvizo.app

enum class SummaryMetricFormatR344 { CURRENCY, DISTANCE, DURATION, COUNT, PERCENT }
