/*
 * Holds one ruler reading: the parsed value, the slider position and an above-maximum flag.
 */
package br.com.calvizo.app

data class NumericRulerReading(
    val value: Double?,
    val position: Float,
    val outsideRange: Boolean
)
