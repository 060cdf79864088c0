/*
 * Returns the first word of a name, at most 60 characters.
 */
package br.com.calvizo.app

object DriverGreetingRules {
    fun firstName(fullName: String): String = fullName.trim().split(Regex("\\s+")).firstOrNull().orEmpty().take(60)
}
