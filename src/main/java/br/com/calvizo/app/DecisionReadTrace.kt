/*
 * Counts diagnostic events on the device and builds a two-language text report from them. `record`
 * only accepts codes from a fixed set. It keeps one capped counter per code under a
 * "decision_trace_" key. `missingCandidate` records several of these counters for one click that
 * had no candidate. `report` reads every counter back in sorted order. It places them next to
 * per-choice totals taken from the stored offer-decision history.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import org.json.JSONArray

object DecisionReadTrace {
    /**
     * Whitelist of countable codes: `record` ignores anything else, and `report` prints exactly
     * these, so a new code must be added here to be counted or shown.
     */
    private val codes = setOf(
        "click_awaiting_original_frame", "click_original_frame_saved",
        "screen_fresh_frame_verified", "screen_awaiting_fresh_frame",
        "click_no_candidate", "click_unrecognized", "click_saved", "click_save_failed",
        "assignment_seen", "assignment_no_candidate", "assignment_saved",
        "assignment_save_failed", "accept_click_no_candidate",
        "selection_click_no_candidate", "decline_click_no_candidate",
        "click_session_missing", "click_missing_none", "click_missing_owner",
        "observation_not_recorded", "termination_not_recorded",
        "replacement_not_recorded", "history_commit_failed",
        "click_missing_provider", "click_missing_window",
        "click_missing_age", "click_missing_event",
    )

    fun record(p: SharedPreferences, code: String) {
        if (code !in codes) return
        val key = "decision_trace_$code"
        // Each increment reads the current value and writes it back, capped at one billion so the
        // stored Long cannot overflow.
        p.edit()
            .putLong(key, p.getLong(key, 0L).plus(1L).coerceAtMost(1_000_000_000L))
            .apply()
    }

    fun missingCandidate(
        p: SharedPreferences,
        labels: List<String>,
        provider: String?,
        reason: String,
    ) {
        record(p, "click_no_candidate")
        // The reason becomes a code: "session" maps to click_session_missing and "owner" to
        // click_missing_owner; a reason with no matching code is dropped by `record`.
        record(p, if (reason == "session") "click_session_missing" else "click_missing_$reason")
        // NaN fills the numeric argument, so only the labels and the provider decide the choice.
        val choice = OfferDecisionRules.fromClickLabels(
            labels, provider, Double.NaN,
        )
        // Only accepted, rejected and selected add a third counter; any other choice returns after
        // the two counters above.
        val code = when (choice) {
            "accepted" -> "accept_click_no_candidate"
            "rejected" -> "decline_click_no_candidate"
            "selected" -> "selection_click_no_candidate"
            else -> return
        }
        record(p, code)
    }

    fun report(p: SharedPreferences, owner: String?, en: Boolean): String {
        // If the history cannot be read or parsed, `local` becomes null and every choice total
        // shows "—".
        val local = runCatching {
            JSONArray(DriverHistoryStore.read(p, "offer_decisions", owner))
        }.getOrNull()
        // Picks the English text when `en` is set, otherwise the Portuguese text.
        fun t(pt: String, other: String) = if (en) other else pt
        return buildList {
            add(t("CONTABILIZAÇÃO E ACEITES", "ACCOUNTING AND ACCEPTANCES"))
            add(
                t("Escolhas disponíveis da conta: ", "Available account choices: ") +
                    "${countChoice(local, "accepted")} ${t("aceitas", "accepted")} · " +
                    "${countChoice(local, "rejected")} ${t("recusadas", "declined")} · " +
                    "${countChoice(local, "selected")} ${t("interesses", "selections")} · " +
                    "${countChoice(local, "offered")} " +
                    t("sem decisão confirmada", "without confirmed decision"),
            )
            add(
                t(
                    "Diagnóstico de eventos desde esta correção; contadores do aparelho:",
                    "Event diagnostics since this fix; device counters:",
                ),
            )
            add(
                t(
                    "Cliques sem candidato incluem controles gerais da Uber/99; " +
                        "não comprovam aceites perdidos. Os contadores de eventos e " +
                        "as escolhas têm escopos diferentes.",
                    "Clicks without a candidate include general Uber/99 controls; " +
                        "they do not prove missed acceptances. Event counters and saved " +
                        "choices have different scopes.",
                ),
            )
            // Sorting gives a fixed line order; negative stored values show as 0.
            codes.sorted().forEach { code ->
                add("$code: ${p.getLong("decision_trace_$code", 0L).coerceAtLeast(0L)}")
            }
            add(
                t(
                    "Aceites entram como pendentes nas Finanças. Ganhos exigem confirmação de conclusão.",
                    "Acceptances become pending financial rides. Earnings require completion confirmation.",
                ),
            )
        }.joinToString("\n")
    }

    private fun countChoice(rows: JSONArray?, choice: String): String {
        if (rows == null) return "—"
        // Entries that are not JSON objects give null, never match, and are skipped.
        return (0 until rows.length()).count { index ->
            rows.optJSONObject(index)?.let(OfferOutcomeRules::choice) == choice
        }.toString()
    }
}
