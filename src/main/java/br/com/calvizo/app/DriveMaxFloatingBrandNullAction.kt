/*
 * A singleton no-argument function that always returns null.
 */
package br.com.calvizo.app

internal object DriveMaxFloatingBrandNullAction : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
