/*
 * Time window as minutes since midnight; the defaults span the whole day, from 0 to 1440.
 */
package br.com.calvizo.app

data class ZonesAllowedHoursR363(
    val fromHour: Int = 0,
    val untilHour: Int = 24,
    val fromMinute: Int = 0,
    val untilMinute: Int = 0,
) {
    val from get() = fromHour * 60 + fromMinute
    val until get() = untilHour * 60 + untilMinute
}
