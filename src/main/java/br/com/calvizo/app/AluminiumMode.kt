/*
 * Mode settings: enabled and dark flags, palette name, flat flag.
 */
package br.com.calvizo.app

data class AluminiumMode(
    val enabled: Boolean = false,
    /** dark=true é Escuro. */
    val dark: Boolean = false,
    val palette: String = "original",
    val flat: Boolean = false
)
