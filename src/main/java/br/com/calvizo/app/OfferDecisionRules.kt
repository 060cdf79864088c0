/*
 * Sorts driver-app screen text and click labels into offer decisions and screen states. Every
 * check first runs the text through `normalized`, so all the literal sets and patterns here are
 * written lowercase and without accents. `fromOfferClick` tries the shared label table first and
 * then rules for specific providers. `fromClickLabels` merges several labels into one answer.
 * `termination` and its callers find expiry or cancellation wording, and `idle` recognizes waiting
 * screens. The package list and the checks for live or incomplete offers come from
 * `AutomaticOfferRules`.
 */
package br.com.calvizo.app

import java.text.Normalizer
import java.util.Locale

object OfferDecisionRules {
    private val terminalOffer = Regex(
        // Matched against normalized text, so the words carry no accents.
        "\\b(?:oferta|solicitacao|corrida|viagem)\\s+(?:foi\\s+)?" +
            "(expirad[ao]|expirou|encerrad[ao]|cancelad[ao]|indisponivel)\\b"
    )

    /**
     * NFD splits each accented letter into a base letter plus a mark, and the `\p{M}` removal then
     * drops the mark. For example, "  Aceitar   Corrida " becomes "aceitar corrida". Collapsing
     * `\s+` also turns line breaks into spaces.
     */
    fun normalized(label: String): String =
        Normalizer.normalize(OfferTextSpacing.normalize(label), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
            .trim()
            .replace(Regex("\\s+"), " ")

    /**
     * Only an exact match on the whole label counts, so "aceitar corrida agora" gives null.
     */
    fun fromLabel(label: String): String? = when (normalized(label)) {
        "accept", "aceitar", "aceitar corrida", "accept trip", "aceitar oferta", "aceitar viagem"
            -> "accepted"
        "selecionar", "select", "selecionar oferta" -> "selected"
        "reject", "rejeitar", "recusar", "recusar oferta", "recusar viagem",
        "dispensar oferta", "decline", "recusar corrida", "nao aceitar",
        "fechar oferta" -> "rejected"
        else -> null
    }

    fun fromOfferClick(
        label: String,
        provider: String?,
        fare: Double,
        offerCloseButton: Boolean = false
    ): String? {
        // An unknown or null provider gets null before any label is looked at.
        if (provider !in AutomaticOfferRules.packages) return null
        fromLabel(label)?.let { return it }
        val normalized = normalized(label)
        if (provider == "com.app99.driver" && normalized == "escolher") {
            return "selected"
        }
        // A button that shows a price counts as acceptance only if that price is within half a
        // cent of `fare`. For example, "aceitar por r$ 12,50" reads as 12.50. A price with one
        // decimal, such as "12,5", does not match the pattern.
        Regex("^aceitar(?: por)?\\s+r\\$\\s*([0-9]+(?:[.,][0-9]{2})?)$")
            .matchEntire(normalized)?.let { match ->
            val visibleFare = match.groupValues[1].replace(',', '.').toDoubleOrNull() ?: -1.0
            if (kotlin.math.abs(visibleFare - fare) < 0.005) return "accepted"
        }
        // On this provider, "viagem" or an interest phrase means the offer was picked. An accept
        // button that names a product, such as "aceitar uberx viagem", means it was accepted.
        if (provider == "com.ubercab.driver") {
            if (normalized in setOf("viagem", "tenho interesse", "i'm interested", "i am interested")) {
                return "selected"
            }
            if (Regex("(?:aceitar|accept) (?:uber ?x|comfort|black|priority|business comfort)" +
                    "(?: (?:viagem|trip))?").matches(normalized)
            ) return "accepted"
        }
        if (offerCloseButton && normalized in setOf("fechar", "x", "\u00D7")) {
            return "rejected"
        }
        return null
    }

    fun fromClickLabels(
        labels: List<String>,
        provider: String?,
        fare: Double,
        offerCloseButton: Boolean = false
    ): String? {
        // Examples: {accepted, selected} gives "accepted". {accepted, rejected} gives null,
        // because `singleOrNull` on two elements is null. No matches also gives null.
        val choices = labels.mapNotNull { fromOfferClick(it, provider, fare, offerCloseButton) }.toSet()
        return if ("accepted" in choices &&
            "rejected" !in choices
        ) "accepted" else choices.singleOrNull()
    }

    fun termination(text: String): String? {
        val match = terminalOffer.find(normalized(text)) ?: return null
        // Only the "cancelad" forms count as cancellation; "expirou", "encerrada" and
        // "indisponivel" all count as expiration.
        return if (match.groupValues[1].startsWith("cancelad")) {
            "explicit_offer_cancellation"
        } else "explicit_offer_expiration"
    }

    fun expiration(text: String): Boolean = termination(text) != null

    fun terminalScreen(text: String, provider: String?): String? {
        val reason = termination(text) ?: return null
        // Each line is normalized separately so the line breaks survive. The matched ending
        // phrases are then cut out. If the remaining screen still shows a live or partial offer,
        // the result is null.
        val remaining = terminalOffer.replace(
            text.lines().joinToString("\n") { line -> normalized(line) }, ""
        )
        return reason.takeUnless {
            AutomaticOfferRules.hasLiveAction(remaining, provider) ||
                AutomaticOfferRules.incompleteCandidate(remaining, provider)
        }
    }

    fun idle(text: String, provider: String?): Boolean {
        // Ending wording, an unknown provider, or visible offer content each rule out idle before
        // the waiting phrases are checked.
        if (termination(text) != null) return false
        if (provider !in AutomaticOfferRules.packages) return false
        // A screen that still shows offer work is never idle.
        if (AutomaticOfferRules.incompleteCandidate(text, provider)) return false
        if (AutomaticOfferRules.hasLiveAction(text, provider)) return false
        val lines = text.lines().map { line -> normalized(line) }
        // Each line must equal a phrase exactly. The radar pair counts only when both of its lines
        // are present.
        return lines.any { line ->
            line in setOf(
                "voce esta online", "buscando viagens", "buscando corridas",
                "procurando viagens", "nenhuma oferta disponivel",
                "nenhuma solicitacao disponivel", "nenhuma solicitacao no momento",
                "isso e tudo por enquanto"
            )
        } || (
            "radar de viagens" in lines &&
                "avisaremos quando houver mais solicitacoes" in lines
            )
    }

    /**
     * Maps platform confirmation banners to the same decision strings that `fromLabel` uses.
     */
    fun confirmationFromLine(label: String): String? = when (normalized(label)) {
        "oferta recusada", "trip declined", "corrida recusada" -> "rejected"
        "voce aceitou esta viagem", "voce aceitou esta corrida", "viagem aceita",
        "corrida aceita", "trip accepted" -> "accepted"
        else -> null
    }
}
