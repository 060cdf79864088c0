/*
 * Pairs a grade string with its lists of reasons and warnings.
 */
package br.com.calvizo.app

data class RefinedAssessment(
    val grade: String,
    val reasons: List<String>,
    val warnings: List<String>
)
