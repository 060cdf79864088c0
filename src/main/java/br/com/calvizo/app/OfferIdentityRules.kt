/*
 * Decides whether two extracted offers show the same card, and carries addresses over between
 * reads. address removes accents, lowercases, turns runs of other characters into spaces and
 * expands leading street abbreviations. It rejects results shorter than six characters or with a
 * single word. Two addresses match when they are equal or one is the other plus more words.
 * identity keeps the earlier, longer address when the new one is a word-prefix of it.
 */
package br.com.calvizo.app

import java.text.Normalizer
import java.util.Locale

object OfferIdentityRules {
    /**
     * "Av. Paulista, 100" becomes "avenida paulista 100".
     */
    private fun address(raw: String?): String? = raw?.let { source ->
        Normalizer.normalize(source, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase(Locale.ROOT)
            .replace("[^a-z0-9]+".toRegex(), " ")
            .trim()
            .replace("^r\\s+".toRegex(), "rua ")
            .replace("^av\\s+".toRegex(), "avenida ")
            .replace("^al\\s+".toRegex(), "alameda ")
            .replace("^rod\\s+".toRegex(), "rodovia ")
            .replace("^est\\s+".toRegex(), "estrada ")
            .takeIf { it.length >= 6 && it.split(' ').size >= 2 }
    }

    private fun route(offer: ExtractedOffer): Pair<String, String>? {
        val pickup = address(offer.pickupAddress) ?: return null
        val destination = address(offer.destinationAddress) ?: return null
        return pickup to destination
    }

    private fun different(a: String, b: String): Boolean =
        a != b && !a.startsWith("$b ") && !b.startsWith("$a ")

    fun sameCard(a: ExtractedOffer, b: ExtractedOffer?): Boolean {
        if (!a.sameCalculation(b)) return false
        // Routes are compared only after sameCalculation agrees; if either side lacks a usable
        // route, that result alone decides.
        val first = route(a) ?: return true
        val second = route(b!!) ?: return true
        return !different(first.first, second.first) && !different(first.second, second.second)
    }

    fun identity(current: ExtractedOffer, previous: ExtractedOffer?): ExtractedOffer {
        if (previous == null) return current
        val before = route(previous) ?: return current
        val now = route(current)
        // With no usable current route, both previous addresses are kept.
        if (now == null) return current.copy(
            pickupAddress = previous.pickupAddress,
            destinationAddress = previous.destinationAddress,
        )

        return current.copy(
            pickupAddress = if (before.first.startsWith("${now.first} ")) previous.pickupAddress else current.pickupAddress,
            destinationAddress = if (before.second.startsWith("${now.second} ")) previous.destinationAddress else current.destinationAddress,
        )
    }
}
