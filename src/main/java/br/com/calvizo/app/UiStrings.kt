/*
 * Translates UI text into English by exact catalog lookup first, then by templates built from
 * catalog keys that contain numbered {{n}} slots, whose captured values go into the English text.
 * The catalog is a lazy merge of several phrase maps, and the templates are derived lazily from
 * it, so the first English call builds both. Multi-line text with no whole-block match is
 * translated line by line.
 */
package br.com.calvizo.app

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Static UI translation layer.
 *
 * Looks up exact phrases in the merged catalog first and falls back to
 * placeholder templates (`{{n}}`) for phrases with embedded runtime values.
 */
object UiStrings {

    /**
     * Matches a numbered slot such as {{0}}, and group 1 holds the digits.
     */
    private val placeholder = Regex("""\{\{(\d+)\}\}""")

    internal val catalog: Map<String, String> by lazy {
        // With +, a key found in several maps keeps the value from the later map in this chain.
        UiCatalogAdmin.phrases +
            UiCatalogFinance.phrases +
            UiCatalogRootA.phrases +
            UiCatalogRootB.phrases +
            UiCatalogSupplement.phrases +
            UiCatalogAdditional.phrases +
            UiCatalogR177.phrases +
            UiCatalogR180.phrases +
            UiCatalogR193.phrases +
            UiCatalogR266.phrases
    }

    private data class Template(
        val prefix: String,
        val requiredLiteral: String,
        val expression: Regex,
        val english: String,
        val controlled: Set<Int>,
    )

    // Templates with the longest fixed prefix are tried first.
    private val templates: List<Template> by lazy {
        catalog.mapNotNull { (source, english) ->
            if (!source.contains(placeholder)) {
                return@mapNotNull null
            }
            val fixedLiterals = source.replace(placeholder, "")
            // Keys whose text outside the slots is under three characters are dropped, so "{{0}}:
            // " (fixed text ": ", length 2) never becomes a template.
            if (fixedLiterals.length < 3) {
                return@mapNotNull null
            }
            val matches = placeholder.findAll(source).toList()
            // For "Pago {{0}} de {{1}}" this yields an anchored pattern with escaped "Pago " and "
            // de " around two lazy groups, so slots are captured in source order.
            val pattern = buildString {
                append("""\A""")
                var cursor = 0
                matches.forEach { match ->
                    append(Regex.escape(source.substring(cursor, match.range.first)))
                    append("(.*?)")
                    cursor = match.range.last + 1
                }
                append(Regex.escape(source.substring(cursor)))
                append("""\z""")
            }
            Template(
                prefix = source.substring(0, matches.first().range.first),
                requiredLiteral = placeholder.split(source).maxByOrNull { it.length }.orEmpty(),
                expression = Regex(pattern, RegexOption.DOT_MATCHES_ALL),
                english = english,
                controlled = UiCatalogParameters.controlled[source].orEmpty(),
            )
        }.sortedByDescending { it.prefix.length }
    }

    fun translate(text: String, language: String): String {
        if (language != "en" || text.isEmpty()) return text

        val directTranslation = translateSingle(text)
        // Only when the whole block is left unchanged and has a newline is it split, and each line
        // is tried on its own.
        if (directTranslation != text || '\n' !in text) return directTranslation

        return text.split('\n').joinToString("\n") { line ->
            translateSingle(line)
        }
    }

    private fun translateSingle(text: String): String {
        catalog[text]?.let { return it }
        templates.forEach { template ->
            if (
                text.startsWith(template.prefix) &&
                text.contains(template.requiredLiteral)
            ) {
                // Passing the prefix and longest-literal checks does not guarantee a match, so a
                // failed regex moves on to the next template.
                val match = template.expression.matchEntire(text) ?: return@forEach
                return placeholder.replace(template.english) { placeholderMatch ->
                    val index = placeholderMatch.groupValues[1].toInt()
                    // Slot n in the English text reads group n+1, the (n+1)th slot of the source.
                    // If that group is missing, the slot text is kept as it is.
                    val captured = match.groups[index + 1]?.value
                        ?: placeholderMatch.value
                    // For controlled slots, the captured value is translated by exact catalog
                    // lookup, and the raw value is kept when the lookup finds nothing.
                    if (index in template.controlled) {
                        catalog[captured] ?: captured
                    } else {
                        captured
                    }
                }
            }
        }
        return text
    }
}
