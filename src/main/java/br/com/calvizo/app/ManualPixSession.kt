/*
 * Pairs an owner string with a callback that reports whether the session is still current.
 */
package br.com.calvizo.app

data class ManualPixSession(
    val owner: String,
    val isCurrent: () -> Boolean,
)
