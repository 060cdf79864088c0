/*
 * Enumerates four number formatting kinds: decimal, money, hours and minutes.
 */
package br.com.calvizo.app

enum class RefinedNumberFormat { DECIMAL, MONEY, HOURS, MINUTES }
