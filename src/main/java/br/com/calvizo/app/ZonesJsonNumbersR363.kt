/*
 * Reads numbers from a JSONObject strictly: a value that is not a Number fails require, and the
 * whole-number readers go through BigDecimal so a fractional or out-of-range value throws instead
 * of being cut.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import org.json.JSONObject

/**
 * Text 2.0 gives 2, but 2.5 throws ArithmeticException from longValueExact.
 */
internal fun JSONObject.zoneWholeR363(key: String): Long { val value = get(key); require(value is Number); return BigDecimal(value.toString()).longValueExact() }

internal fun JSONObject.zoneIntR363(key: String): Int = Math.toIntExact(zoneWholeR363(key))

internal fun JSONObject.zoneNumberR363(key: String): Double { val value = get(key); require(value is Number); return value.toDouble() }

/**
 * A missing or JSON-null key gives the fallback, but a present fractional value still throws.
 */
internal fun JSONObject.zoneOptionalIntR363(key: String, fallback: Int): Int = if (has(key) && !isNull(key)) zoneIntR363(key) else fallback
