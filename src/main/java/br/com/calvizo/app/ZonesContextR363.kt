/*
 * Identifies an hour band on a day of week.
 */
package br.com.calvizo.app

data class ZonesContextR363(
    val dayOfWeek: Int,
    val bandStartHour: Int,
    val bandHours: Int
) {
    /**
     * For example, 2, 18 and 3 give "2:18:3".
     */
    val key: String get() = "$dayOfWeek:$bandStartHour:$bandHours"
}
