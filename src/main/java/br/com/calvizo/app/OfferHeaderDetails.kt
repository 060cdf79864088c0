/*
 * Reads a rating, a payment method and a trip count from offer header text. read finds 0–5 ratings
 * that are followed by a trip count, drops any that sit after "R$" on the same line, and keeps a
 * rating or trip count only when a single distinct value remains. Payment comes from "dinheiro"
 * and in-app phrases. present is true when either a rating or a payment was found.
 */
package br.com.calvizo.app

import kotlin.text.RegexOption

object OfferHeaderDetails {
    /**
     * Group 1 captures a value such as "4,92" in "4,92 (310)" or "4.9 · 120 corridas"; the
     * lookbehind keeps it from starting inside a longer number.
     */
    private val ratingPattern = Regex("(?<![0-9.,])([0-5][.,][0-9]{1,2})[ \\t]*(?:\\([ \\t]*[0-9]+[ \\t]*\\)|(?:[·•-][ \\t]*)?\\+?[ \\t]*[0-9]+[ \\t]*corridas\\b)", RegexOption.IGNORE_CASE)
    private val cashAttached = Regex("r\\$[ \\t]*$", RegexOption.IGNORE_CASE)
    private val cashRijected = Regex("\\b(?:sem|n[aã]o(?:\\s+aceita)?)\\s+dinheiro\\b", RegexOption.IGNORE_CASE)
    private val inApp = Regex("\\b(?:pgto\\.?|pagamento)\\s+no\\s+app\\b", RegexOption.IGNORE_CASE)
    private val plusTrips = Regex("\\+[ \\t]*[0-9]+[ \\t]*corridas", RegexOption.IGNORE_CASE)
    private val tripCount = Regex("(?:\\(\\s*([0-9]+)\\s*\\)|([0-9]+)\\s*corridas)", RegexOption.IGNORE_CASE)

    data class Details(val rating: Double? = null, val payment: String? = null, val trips: Int? = null)

    fun read(text: String): Details {
        // Drop matches that are really money amounts preceded by "R$" on the same line.
        val ratings = ratingPattern.findAll(text).filterNot {
            // lastIndexOf gives -1 on the first line, so the slice then starts at 0.
            val lineStart = text.lastIndexOf('\n', it.range.first).let { start -> if (start < 0) 0 else start + 1 }
            cashAttached.containsMatchIn(text.substring(lineStart, it.range.first))
        }.toList()
        val values = ratings.mapNotNull {
            it.groupValues[1].replace(',', '.').toDoubleOrNull()?.takeIf { rating -> rating in 0.0..5.0 }
        }.distinct()
        // If cash and in-app both match, or neither does, payment stays null.
        val cash = Regex("\\bdinheiro\\b", RegexOption.IGNORE_CASE).containsMatchIn(text) && !cashRijected.containsMatchIn(text)
        val app = inApp.containsMatchIn(text)
        val payment = when {
            cash && !app -> "cash"
            app && !cash -> "in_app"
            else -> null
        }
        // "+N corridas" is only a lower bound, so it gives no exact trip count.
        val trips = ratings.asSequence().map {
            // The suffix is what follows the captured rating, e.g. " (310)" for "4,92 (310)".
            val suffix = it.value.substring(it.groupValues[1].length)
            if (plusTrips.containsMatchIn(suffix)) null else tripCount.find(suffix)?.let { match ->
                (match.groupValues[1].ifBlank { match.groupValues[2] }).toIntOrNull()
            }
        }.distinct().toList()

        // Two different ratings such as 4.9 and 4.8 give a null rating and also a null trip count.
        return Details(values.singleOrNull(), payment, trips.singleOrNull().takeIf { values.size == 1 })
    }

    fun present(text: String): Boolean = read(text).let { it.rating != null || it.payment != null }
}
