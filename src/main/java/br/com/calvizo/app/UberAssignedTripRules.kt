/*
 * Decides whether screen text from the Uber driver app shows an assigned trip that is waiting to
 * start. Text is spacing-normalized and rejected when other rules flag it as sensitive,
 * terminated, live-action or incomplete. It is then split into accent-free lowercase lines and
 * matched against Portuguese and English phrases.
 */
package br.com.calvizo.app

import java.text.Normalizer
import java.util.Locale

object UberAssignedTripRules {
    private val start = Regex(
        "(?:(?:deslize|arraste|swipe) para |swipe to )?" +
            "(?:iniciar|comecar|start) (?:a |the )?" +
            "(?:viagem|corrida|trip|uber ?x(?: share)?|comfort|black|priority|business comfort)"
    )
    private val contacts = setOf("ligar", "mensagem", "enviar mensagem", "contatar passageiro", "cancelar viagem", "call", "message", "contact rider", "cancel trip")

    /**
     * Decomposes accents and drops the combining marks, so "começar" becomes "comecar", then
     * lowercases, trims and collapses whitespace; the regexes and sets below assume this form.
     */
    private fun key(value: String) =
        Normalizer.normalize(value, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase(Locale.ROOT).trim().replace(Regex("\\s+"), " ")

    fun matches(text: String, provider: String?): Boolean {
        if (provider != "com.ubercab.driver" || text.length > 30_000) return false
        val readable = OfferTextSpacing.normalize(text)
        if (
            AutomaticOfferRules.sensitiveScreen(readable, false) ||
            OfferDecisionRules.termination(readable) != null ||
            AutomaticOfferRules.hasLiveAction(readable, provider) ||
            AutomaticOfferRules.incompleteCandidate(readable, provider)
        ) return false
        val lines = readable.lineSequence().map(::key).filter(String::isNotEmpty).toList()
        // Help-center pages are not an assigned trip.
        if (lines.any { it == "central de ajuda" || it == "help center" || it.startsWith("como iniciar ") || it.startsWith("how to start ") }) {
            return false
        }
        // A line must match start entirely, as in "deslize para iniciar a viagem" or "start uberx
        // share"; merely containing the phrase is not enough.
        if (lines.none { start.matches(it) }) return false
        val navigation = lines.any { it in setOf("navegar", "navigate", "ir para o embarque", "go to pickup") }
        val contact = lines.any { it in contacts }
        val rider = lines.any { Regex("(?:encontre|encontro com|a caminho de|meet|picking up) .+").matches(it) }
        // Needs navigation plus contact, or a rider line plus either one; for example, a "meet
        // ana" line with "call" passes without any navigation line.
        return (navigation && contact) || (rider && (navigation || contact))
    }
}
