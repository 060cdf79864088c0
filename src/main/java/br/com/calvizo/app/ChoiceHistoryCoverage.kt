/*
 * Holds an optional pruning point and a flag marking coverage unknown.
 */
package br.com.calvizo.app

data class ChoiceHistoryCoverage(
    val prunedThrough: Long? = null,
    val unknown: Boolean = false,
)
