/*
 * Pairs a code with an optional target that defaults to absent.
 */
package br.com.calvizo.app

data class ReportFactPreparationR363(val code: String, val target: ReportFactTargetR363? = null)
