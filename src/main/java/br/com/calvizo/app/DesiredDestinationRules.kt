/*
 * Decides whether a free-form Brazilian address matches any saved destination place, and converts
 * places to and from a stored text form. Addresses and values are normalized to lowercase
 * unaccented words, with road abbreviations expanded, then split into street, number,
 * neighborhoods, city and state by parts. encode and decode define the "@kind:value" form with an
 * optional context; matches decodes each place, checks its context against the address's city and
 * state, then compares by kind.
 */
package br.com.calvizo.app

import java.text.Normalizer

object DesiredDestinationRules {
    /**
     * Fields hold normalized text; values lists the address parts left after country, postal code
     * and state are stripped.
     */
    private data class Parts(
        val values: List<String>,
        val street: String?,
        val number: String?,
        val city: String?,
        val neighborhoods: List<String>,
        val state: String? = null,
    )

    data class Place(val kind: String?, val value: String, val context: String? = null)
    val kinds = listOf("street", "neighborhood", "city")
    private val states = setOf(
        "ac", "al", "ap", "am", "ba", "ce", "df", "es", "go", "ma", "mt", "ms", "mg", "pa",
        "pb", "pr", "pe", "pi", "rj", "rn", "rs", "ro", "rr", "sc", "sp", "se", "to",
    )
    /**
     * Group 2 is the road's name, compared when a desired street omits the road word.
     */
    private val road = Regex(
        "^(rua|avenida|alameda|rodovia|estrada|travessa|praca|largo|via|servidao)\\s+(.+)$"
    )

    /**
     * Strips accents through NFD, lowercases, and expands a leading abbreviation only when
     * whitespace follows it; "Av. São João, 10" becomes "avenida sao joao 10".
     */
    private fun normalized(raw: String): String =
        Normalizer.normalize(raw, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "").lowercase()
            .replace(Regex("^r\\.?(?=\\s)"), "rua")
            .replace(Regex("^av\\.?(?=\\s)"), "avenida")
            .replace(Regex("^al\\.?(?=\\s)"), "alameda")
            .replace(Regex("^rod\\.?(?=\\s)"), "rodovia")
            .replace(Regex("^estr\\.?(?=\\s)"), "estrada")
            .replace(Regex("^trav\\.?(?=\\s)"), "travessa")
            .replace(Regex("^pc\\.?(?=\\s)"), "praca")
            .replace(Regex("[^a-z0-9]+"), " ").trim().replace(Regex("\\s+"), " ")

    /**
     * Null for text under three characters or without a letter, so bare numbers and initials never
     * count as names.
     */
    private fun name(raw: String): String? {
        val value = normalized(raw)
        return value.takeIf { it.length >= 3 && it.any(Char::isLetter) }
    }

    // Stored places look like "@kind:value", optionally followed by a context after a unit separator.
    fun decode(stored: String): Place {
        val value = stored.trim()
        val match = Regex("^@(street|neighborhood|city):\\s*(.*)$", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).matchEntire(value)
            ?: return Place(null, value)
        val kind = match.groupValues[1].lowercase()
        val text = match.groupValues[2]
        // The context is whatever follows the first unit separator; a blank context becomes null.
        return Place(kind, text.substringBefore('\u001F').trim(), text.substringAfter('\u001F', "").trim().ifBlank { null })
    }

    fun encode(kind: String, value: String, context: String? = null): String? {
        val clean = value.trim()
        // "@", kind and ":" take kind.length + 2 characters, so a city value may be at most 154
        // characters.
        if (kind !in kinds || name(clean) == null || clean.length > 160 - kind.length - 2 || clean.startsWith("@")) return null
        val parentContext = context?.trim()?.takeIf { it.isNotEmpty() }
        if (clean.any { it.isISOControl() } || parentContext?.any { it.isISOControl() } == true ||
            parentContext != null && name(parentContext) == null) return null
        val suffix = parentContext?.let { "\u001F$it" }.orEmpty()
        // A context can still push the total past 160, which yields null.
        return "@$kind:$clean$suffix".takeIf { it.length <= 160 }
    }

    /**
     * Trace: "Rua Augusta, 1500 - Consolação, São Paulo - SP, 01310-100" gives street rua augusta,
     * number 1500, neighborhood consolacao, city sao paulo and state sp.
     */
    private fun parts(raw: String): Parts {
        // A trailing "- SP" or "/SP" state suffix becomes its own comma-separated part.
        val spaced = raw.replace(Regex("[-/]\\s*([A-Za-z]{2})(?=\\s*(?:[,;]|$))")) { match ->
            if (match.groupValues[1].lowercase() in states) ", ${match.groupValues[1]}" else match.value
        }
        // A dash splits only with whitespace on both sides, so hyphens inside names stay.
        val values = spaced.split(Regex("[,;\\n|]|\\s+[-–—]\\s+"))
            .map { normalized(it) }.filter { it.isNotEmpty() }.toMutableList()
        // Country names and eight-digit postal codes are removed repeatedly from the end.
        while (values.lastOrNull()?.let { it in setOf("brasil", "brazil") || it.matches(Regex("^[0-9]{5}\\s?[0-9]{3}$")) } == true) {
            values.removeAt(values.lastIndex)
        }
        val state = values.lastOrNull()?.takeIf { it in states }?.also { values.removeAt(values.lastIndex) }
        val roadIndex = values.indexOfFirst { road.matches(it) }
        val street = values.getOrNull(roadIndex)?.let { value ->
            value.replace(Regex("^(.+\\s+[^ ]+)\\s+([0-9]+[a-z]?)$")) {
                if (road.matches(it.groupValues[1])) it.groupValues[1] else value
            }
        }
        // When the street was shortened, the cut-off remainder becomes the number.
        val embeddedNumber = values.getOrNull(roadIndex)?.takeIf { it != street }?.substringAfter(street.orEmpty())?.trim()
        val separateNumber = values.getOrNull(roadIndex + 1)?.takeIf {
            // A separate number counts only directly after the road part; "s/n" normalizes to "s
            // n".
            roadIndex >= 0 && it.matches(Regex("^[0-9]+[a-z]?$|^s n$"))
        }
        val number = embeddedNumber ?: separateNumber
        val afterRoad = if (roadIndex >= 0) {
            values.drop(roadIndex + 1).filterNot { it == separateNumber }
        } else {
            emptyList()
        }
        // A cidade or municipio prefix names the city outright; otherwise the last part counts
        // only with a state or two parts after the road, so "Rua X, Centro" has no city.
        val city = values.lastOrNull()?.let {
            Regex("^(?:cidade|municipio)(?: de)?\\s+(.+)$").matchEntire(it)?.groupValues?.get(1)
        } ?: values.lastOrNull()?.takeIf {
            !road.matches(it) &&
                !it.startsWith("bairro ") &&
                (state != null || afterRoad.size >= 2) &&
                it.any(Char::isLetter)
        }
        // Parts between road and city count as neighborhoods only when both were found.
        val neighborhoods = values.filter { it.startsWith("bairro ") }.map { it.removePrefix("bairro ").trim() } +
            if (city != null && roadIndex >= 0) afterRoad.dropLast(1) else emptyList()
        return Parts(
            values,
            street,
            number,
            city,
            neighborhoods.map { it.removePrefix("bairro ").trim() }
                .filter { it.isNotEmpty() }.distinct(),
            state,
        )
    }

    /**
     * With a road word the whole street must match, otherwise only the name after the address's
     * road word. A desired number must equal the address's, and a multi-part desired value must be
     * street plus that number or equal the address's parts.
     */
    private fun streetMatches(address: Parts, value: String): Boolean {
        val desired = parts(value)
        if (address.street == null || (desired.street ?: name(value)) == null) return false
        val streetMatch = if (desired.street != null) desired.street == address.street
        else road.matchEntire(address.street)?.groupValues?.get(2) == (desired.street ?: name(value))
        return streetMatch && (desired.number == null || desired.number == address.number) && (
            desired.values.size == 1 ||
                desired.values.size == 2 && desired.values[1] == desired.number && desired.number == address.number ||
                desired.values == address.values)
    }

    fun matches(destination: String?, places: List<String>): Boolean {
        if (destination.isNullOrBlank() || destination.length > 360 || places.isEmpty()) return false
        val address = parts(destination)
        return places.any { rawPlace ->
            val place = decode(rawPlace)
            val value = name(place.value)
            val placeParts = place.context?.let(::parts)
            val placeCity = placeParts?.city ?: place.context?.let(::name)
            // A place with a context matches only addresses in the same city, and the same state
            // when the context names one.
            val contextMatches = place.context == null ||
                placeCity == address.city && (placeParts?.state == null || placeParts.state == address.state)
            // A one-part destination such as "Campinas" gets no city from parts, so it may still
            // match a city or neighborhood place by that part.
            val bareValue = address.values.singleOrNull()?.takeIf {
                address.street == null && !it.startsWith("bairro ") &&
                    !it.startsWith("cidade ") && !it.startsWith("municipio ")
            }
            // Text starting with "@" that failed to decode is rejected rather than treated as
            // untyped.
            value != null && contextMatches && (!rawPlace.trim().startsWith("@") || place.kind != null) && when (place.kind) {
                "street" -> streetMatches(address, place.value)
                "city" -> value.replace(Regex("^(?:cidade|municipio)(?: de)?\\s+"), "") == address.city ||
                    bareValue != null && value == address.values.single()
                "neighborhood" -> value.removePrefix("bairro ") in address.neighborhoods ||
                    bareValue != null && value.removePrefix("bairro ") == address.values.single()
                else -> {
                    // An untyped place counts as a street when it parses to a road, otherwise as a
                    // city.
                    val street = parts(place.value).street.orEmpty()
                    if (road.matches(street)) {
                        streetMatches(address, place.value)
                    } else {
                        value == address.city
                    }
                }
            }
        }
    }
}
