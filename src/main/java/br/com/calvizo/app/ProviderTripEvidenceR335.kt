package br.com.calvizo.app

import java.text.Normalizer
import java.util.Locale

object ProviderTripEvidenceR335 {
    /**
     * After NFD decomposition the combining marks are dropped, so "Solicitação" keys as
     * "solicitacao"; every set below is written in this keyed form.
     */
    fun key(value: String): String = Normalizer.normalize(OfferTextSpacing.normalize(value), Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "")
        .lowercase(Locale.ROOT).trim().replace("\\s+".toRegex(), " ")

    // 99 usa apenas navegação + contato + embarque; telas de ajuda ou tutorial
    // nunca contam como corrida atribuída.
    fun assigned(text: String, provider: String?): Boolean {
        // Uber screens are judged only by its own rules; the checks below apply to 99 alone.
        if (provider == "com.ubercab.driver") return UberAssignedTripRules.matches(text, provider)
        if (provider != "com.app99.driver" || text.length > 30_000 || AutomaticOfferRules.sensitiveScreen(text, false) ||
            AutomaticOfferRules.hasLiveAction(text, provider) || AutomaticOfferRules.incompleteCandidate(text, provider) ||
            terminal(text, provider) != null) return false
        val lines = text.lines().map(::key).toSet()
        // Any line containing "ajuda" rejects the screen, which is broader than the exact "central
        // de ajuda" check in terminal.
        if (lines.any { it.contains("ajuda") || it.startsWith("como ") || it.startsWith("tutorial") }) return false
        val pickup = lines.any {
            it in setOf("iniciar corrida", "iniciar viagem", "cheguei no embarque", "cheguei ao embarque", "cheguei no local de embarque")
        }
        val navigate = lines.any { it in setOf("navegar", "ir para o embarque", "ir ao embarque", "abrir navegacao") }
        val contact = lines.any {
            it in setOf("ligar", "mensagem", "enviar mensagem", "contatar passageiro", "chat", "cancelar corrida")
        }
        // Each group needs a whole line equal to one of its entries; all three must be present.
        return pickup && navigate && contact
    }

    // Cancelamento e expiração são resultados terminais mutuamente exclusivos.
    // Uma tela com ambos, com ação clicável restante ou de ajuda/tutorial
    // retorna null.
    fun terminal(text: String, provider: String?): String? {
        if (provider !in setOf("com.ubercab.driver", "com.app99.driver") || text.length > 30_000 ||
            AutomaticOfferRules.sensitiveScreen(text, false)
        ) return null

        val lines = text.lines().map(::key)
        if (lines.any { it in setOf("central de ajuda", "help center") || it.startsWith("como ") || it.startsWith("tutorial") }) {
            return null
        }

        val cancellation = setOf(
            "corrida cancelada", "viagem cancelada", "a corrida foi cancelada", "a viagem foi cancelada",
            "corrida foi cancelada", "viagem foi cancelada", "oferta cancelada", "solicitacao cancelada",
            "o passageiro cancelou a corrida", "o passageiro cancelou a viagem", "passageiro cancelou a corrida",
            "passageiro cancelou a viagem", "trip canceled", "trip cancelled", "ride canceled", "ride cancelled",
            "the rider canceled", "the rider cancelled",
        )
        val expiration = setOf(
            "oferta expirada", "solicitacao expirada", "corrida expirada", "viagem expirada",
            "a oferta expirou", "oferta expirou", "solicitacao expirou", "oferta indisponivel",
            "solicitacao indisponivel", "esta oferta nao esta mais disponivel",
            "esta solicitacao nao esta mais disponivel", "offer expired", "request expired",
        )
        // Used with matches, so the whole keyed line must fit; a longer sentence containing these
        // words does not count.
        val legacy = Regex("(?:oferta|solicitacao|corrida|viagem) (?:foi )?(?:expirad[ao]|expirou|encerrad[ao]|cancelad[ao]|indisponivel)")
        // The exact sets are tried before the regex, so a line such as "corrida cancelada" always
        // maps to the cancellation label.
        fun outcome(line: String): String? = when {
            line in cancellation -> "explicit_offer_cancellation"
            line in expiration -> "explicit_offer_expiration"
            line.matches(legacy) -> OfferDecisionRules.termination(line)
            else -> null
        }
        // Zero outcomes, or both a cancellation and an expiration on one screen, give a size other
        // than 1 and so null.
        val outcomes = lines.mapNotNull(::outcome).distinct()
        if (outcomes.size != 1) return null

        // Only lines that yielded no outcome are checked for remaining actions, so the
        // cancellation or expiration line itself is left out of that check.
        val remainder = text.lines()
            .filter { line -> outcome(key(line)) == null }
            .joinToString("\n")
        if (AutomaticOfferRules.hasLiveAction(remainder, provider) ||
            AutomaticOfferRules.incompleteCandidate(remainder, provider)
        ) return null
        return outcomes.single()
    }

    fun lifecycle(text: String, provider: String?, controls: Set<String>): TripLifecycleR346.State? {
        if (provider !in setOf("com.ubercab.driver", "com.app99.driver") || text.isBlank() || text.length > 30_000 ||
            AutomaticOfferRules.sensitiveScreen(text, false) || AutomaticOfferRules.hasLiveAction(text, provider) ||
            AutomaticOfferRules.incompleteCandidate(text, provider)
        ) return null
        val lines = text.lines().map(::key).toSet()
        // Controls are keyed like the text so they compare against the same sets.
        val buttons = controls.map(::key).toSet()
        if (lines.any { it.contains("ajuda") || it.contains("help") || it.startsWith("como ") ||
                it.startsWith("how to ") || it.contains("tutorial") }
        ) return null

        // Cancelamento só vale sem sinal de viagem em curso ou concluída e
        // com um botão de confirmação visível.
        if (terminal(text, provider) == "explicit_offer_cancellation") {
            if (lines.any {
                    it in setOf(
                        "viagem em andamento", "corrida em andamento", "em viagem", "on trip", "viagem concluida",
                        "corrida concluida", "trip completed", "ride completed", "concluir viagem", "finalizar viagem",
                        "concluir corrida", "finalizar corrida", "complete trip", "end trip",
                    )
                }
            ) return null
            // Without a confirmation button the result is null; it does not fall through to the
            // other states.
            return TripLifecycleR346.State.CANCELLED.takeIf {
                buttons.any { button -> button in setOf("ok", "entendi", "fechar", "continuar", "got it", "close", "continue") }
            }
        }

        // Telas terminais ou de corrida atribuída não indicam etapa do ciclo de vida.
        if (terminal(text, provider) != null || assigned(text, provider)) return null

        val finish = setOf("concluir viagem", "finalizar viagem", "encerrar viagem", "concluir corrida", "finalizar corrida", "encerrar corrida", "complete trip", "end trip")
        val navigate = setOf("navegar", "navigate", "abrir navegacao")
        val progress = setOf("viagem em andamento", "corrida em andamento", "em viagem", "on trip", "destino", "desembarque", "destination", "dropoff")
        val completed = setOf("viagem concluida", "corrida concluida", "viagem finalizada", "corrida finalizada", "trip completed", "ride completed")
        val rate = setOf("avaliar passageiro", "avaliar usuario", "enviar avaliacao", "concluir avaliacao", "rate rider", "submit rating")

        val hasEnd = buttons.any { it in finish }
        val hasCompleted = lines.any { it in completed }
        // An end button alongside completed text is contradictory, so neither IN_TRIP nor
        // COMPLETED is reported.
        if (hasEnd && hasCompleted) return null
        if (hasEnd && buttons.any { it in navigate } && lines.any { it in progress }) return TripLifecycleR346.State.IN_TRIP
        if (hasCompleted && !hasEnd && buttons.any { it in rate }) return TripLifecycleR346.State.COMPLETED
        return null
    }

    // Texto com sinal de viagem em andamento, concluída ou botão de encerramento.
    private fun lifecycleCandidate(text: String): Boolean = text.lines().map(::key).any {
        it in setOf(
            "viagem em andamento", "corrida em andamento", "em viagem", "on trip",
            "viagem concluida", "corrida concluida", "viagem finalizada", "corrida finalizada",
            "trip completed", "ride completed", "concluir viagem", "finalizar viagem", "encerrar viagem",
            "concluir corrida", "finalizar corrida", "encerrar corrida", "complete trip", "end trip",
        )
    }

    fun screenCandidate(text: String, provider: String?): Boolean {
        // Unlike lifecycle, this does not reject screens with live actions or help text.
        if (assigned(text, provider) || terminal(text, provider) != null || (
                provider in setOf("com.ubercab.driver", "com.app99.driver") &&
                    !AutomaticOfferRules.sensitiveScreen(text, false) && lifecycleCandidate(text)
            )) {
            return true
        }
        // Raw lines are passed here, not keyed ones.
        return text.lines().any { line ->
            OfferDecisionRules.confirmationFromLine(line) != null
        }
    }
}
