package br.com.calvizo.app

internal data class RefinedAssessment(
    val grade: String,
    val reasons: List<String>,
    val warnings: List<String>
)
