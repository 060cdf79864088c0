/*
 * Keeps an auto-size maximum at least one step above the minimum, treating a step below 1 as 1;
 * for example, minimum 12, maximum 10 and step 2 give 14.
 */
package br.com.calvizo.app

internal object AutoSizeBounds {
    fun maximum(minimum: Int, requestedMaximum: Int, step: Int = 1): Int {
        val resolvedStep = step.coerceAtLeast(1)
        return requestedMaximum.coerceAtLeast(minimum + resolvedStep)
    }
}
