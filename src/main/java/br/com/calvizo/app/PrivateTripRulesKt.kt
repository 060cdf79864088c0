/*
 * A string is accepted only as four digits, a dash and two digits that parse as a real month in
 * years 1900 to 9999.
 */
package br.com.calvizo.app

import java.time.YearMonth

fun validPrivateTripReferenceMonth(value: String): Boolean =
    Regex("[0-9]{4}-[0-9]{2}").matches(value) &&
        runCatching { YearMonth.parse(value).year in 1900..9999 }.getOrDefault(false)
