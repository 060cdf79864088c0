package br.com.calvizo.app

/** A plan benefit with its Portuguese and English text and optional module. */
data class PlanBenefit(
    val id: String,
    val pt: String,
    val en: String,
    val module: String? = null,
)
