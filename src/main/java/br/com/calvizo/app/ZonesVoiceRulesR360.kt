package br.com.calvizo.app

/**
 * Regras puras do aviso de ENTRADA em zona boa.
 *
 * Uma leitura validada por entrada na zona; a mesma zona não repete até sair
 * da visita, e o alerta de mesma zona tem intervalo mínimo de 5 min. Zero Android.
 */
object ZonesVoiceRulesR360 {

    /** Intervalo mínimo (ms) entre leituras válidas. */
    const val INTERVAL_MS = 5L * 60L * 1000L

    /** Intervalo (ms) para repetir a MESMA zona em outra visita. */
    const val COOLDOWN_MS = 5L * 60L * 1000L

    /** Quantidade mínima de corridas únicas exigida para anunciar entrada. */
    const val MIN_UNIQUE_OFFERS = 5

    /** Frases de entrada (PT/EN). */
    const val PHRASE_PT = "Você está entrando em uma zona de boas chamadas."
    const val PHRASE_EN = "You are entering an area with good ride requests."

    data class State(
        val cell: ZonesRulesR346.Cell? = null,
        val evaluatedAt: Long? = null,
        val announcedThisVisit: Boolean = false,
        val spokenCell: ZonesRulesR346.Cell? = null,
        val spokenAt: Long? = null
    )

    data class Decision(val state: State, val announce: Boolean, val code: String)

    /**
     * A clock that has moved back before either stored timestamp blocks every decision. Stored
     * times must never lie ahead of now.
     */
    private fun clockValid(state: State, now: Long): Boolean {
        if (now < 0L) return false
        state.evaluatedAt?.let { if (now < it) return false }
        state.spokenAt?.let { if (now < it) return false }
        return true
    }

    /** Verdadeiro quando o intervalo desde a última avaliação expirou. */
    fun due(state: State, now: Long): Boolean {
        if (!clockValid(state, now)) return false
        val last = state.evaluatedAt ?: return true
        return now - last >= INTERVAL_MS
    }

    /** Verdadeiro quando a localização é fresca e honesta (≤ 60 s, accuracy entre 0 e 100). */
    fun fresh(fix: ZonesRulesR346.Fix?, now: Long): Boolean {
        // elapsed must lie between 0 and now, and a fix more than 60 s old fails. For example, now
        // 100000 and elapsed 30000 give an age of 70000.
        if (fix == null || !ZonesRulesR346.validCell(fix.cell) || now < 0L || fix.elapsed < 0L || fix.elapsed > now) return false
        if (now - fix.elapsed > 60_000L) return false
        return !fix.accuracy.isInfinite() && !fix.accuracy.isNaN() &&
            fix.accuracy in 0f..100f
    }

    /**
     * Decide se deve anunciar a ENTRADA nesta avaliação.
     * Exige ≥5 corridas únicas, zona ainda não anunciada nesta visita,
     * e fora do cooldown de 5 min para a mesma zona.
     */
    fun evaluate(
        state: State,
        fix: ZonesRulesR346.Fix?,
        uniqueOffers: Int?,
        now: Long,
        enabled: Boolean = true
    ): Decision {
        // Disabling drops all state, including the spoken zone, so the cooldown starts over from
        // nothing.
        if (!enabled) return Decision(State(), false, "disabled")
        if (!clockValid(state, now)) return Decision(state, false, "clock_changed")
        if (!fresh(fix, now)) return Decision(state, false, "location_unavailable")
        if (!due(state, now)) return Decision(state, false, "waiting_interval")

        val cell = requireNotNull(fix).cell
        // evaluatedAt advances even when the count check below fails, so the next try waits a full
        // interval. Entering a different cell starts a new visit.
        val next = state.copy(
            cell = cell,
            evaluatedAt = now,
            announcedThisVisit = state.cell == cell && state.announcedThisVisit
        )

        if (uniqueOffers == null || uniqueOffers < 0) {
            return Decision(next, false, "count_unavailable")
        }
        if (uniqueOffers < MIN_UNIQUE_OFFERS) {
            return Decision(next, false, "below_threshold")
        }

        // Mesma zona, mesma visita, já anunciada: sem repetição.
        if (next.announcedThisVisit) {
            return Decision(next, false, "already_announced")
        }

        // Cooldown de 5 min para a MESMA zona em outra visita.
        val spoke = next.spokenAt
        // Example: if this cell was spoken at 0, now 240000 is under 300000, so no announcement is
        // made.
        if (next.spokenCell == cell && spoke != null && now - spoke < COOLDOWN_MS) {
            return Decision(next, false, "cooldown")
        }

        return Decision(next, true, "entry")
    }

    /** Confirma o anúncio de ENTRADA: marca a visita como anunciada e grava zona e horário falados. */
    fun accepted(state: State, cell: ZonesRulesR346.Cell, now: Long): State {
        // Only the cell last evaluated can be confirmed. A state that is stale or was never
        // evaluated is returned unchanged.
        if (!clockValid(state, now) || state.cell != cell || state.evaluatedAt == null) return state
        return state.copy(
            announcedThisVisit = true,
            spokenCell = cell,
            spokenAt = now
        )
    }
}
