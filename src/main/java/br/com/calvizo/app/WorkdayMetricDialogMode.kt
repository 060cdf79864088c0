/*
 * Names the two modes, VALUE and CALCULATION, that a workday metric dialog can take.
 */
package br.com.calvizo.app

enum class WorkdayMetricDialogMode { VALUE, CALCULATION }
