/*
 * Holds the preference key for the stored platform choice and the two accepted package names.
 * selected maps any other value, including null, to null, so accepts is false for an unset choice.
 */
package br.com.calvizo.app

internal object ReaderPlatformSelection {
    const val KEY = "reader_selected_provider"
    const val UBER = "com.ubercab.driver"
    const val NINETY_NINE = "com.app99.driver"

    fun selected(value: String?): String? = when (value) {
        UBER, NINETY_NINE -> value
        else -> null
    }

    fun accepts(selection: String?, provider: String): Boolean =
        selected(selection) == provider
}
