/*
 * Holds a delete request made of a scope, a value and the expected strings.
 */
package br.com.calvizo.app

internal data class DestinationDeleteRequestR361(
    val scope: String,
    val value: String,
    val expected: List<String>
)
