/*
 * Helpers for a decision-history screen that share state through MutableState holders passed in by
 * the caller. Rows are loaded from SharedPreferences, and a change listener reloads them when this
 * owner's key changes. Print preview, day picking and undo each update those holders, and every
 * reload trims the selection to the rows that remain.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import java.time.ZoneId

// This file holds part of the DecisionHistoryPanel screen: the text selector, the reload and
// print logic, the preference listener, and the undo and day handlers.

internal fun selectText(en: Boolean, pt: String, other: String) = if (en) other else pt
/**
 * Example: if the selection is {a, b} and the reloaded rows have ids {b, c}, the selection becomes
 * {b}.
 */
private fun reload(prefs: SharedPreferences, owner: String, snapshot: MutableState<DecisionHistoryStore.Snapshot>, selected: MutableState<Set<String>>) {
    snapshot.value = DecisionHistoryStore.load(prefs, owner)
    // Keep only selections that still exist in the reloaded rows
    selected.value = selected.value.intersect(snapshot.value.rows.map { it.id }.toSet())
}
private fun DisposableEffectScope.decisionHistoryListener(owner: String, prefs: SharedPreferences, snapshot: MutableState<DecisionHistoryStore.Snapshot>, selected: MutableState<Set<String>>): DisposableEffectResult {
    // Only changes to this owner's offer_decisions key trigger a reload; changes to any other
    // preference are ignored.
    val key = DriverHistoryStore.key("offer_decisions", owner)
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
        if (changed == key) {
            reload(prefs, owner, snapshot, selected)
        }
    }
    prefs.registerOnSharedPreferenceChangeListener(listener)
    // Unregistering when the effect is disposed stops the listener from outliving the screen and
    // writing to stale state.
    return onDispose {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
private fun startPrint(owner: String, zone: ZoneId, message: MutableState<String>, day: MutableState<String>, snapshot: MutableState<DecisionHistoryStore.Snapshot>, preview: MutableState<List<String>>, menu: MutableState<Boolean>, rows: List<DecisionHistoryEntry>, scope: String) {
    // The owner check runs before the access check, so an account change is reported even when
    // reports are not allowed.
    if (!DriverHistoryStore.ownerUnchanged(owner)) {
        message.value = "Conta alterada. Abra novamente o histórico."; return
    }
    if (!EffectiveAccessRuntime.allows("reports")) {
        message.value = "Impressão e exportação disponíveis no Premium. A consulta do histórico continua disponível no Básico."
        return
    }
    // The preview title joins the day and the scope, and the snapshot's partial flag goes with it;
    // the menu closes only once the preview has been built.
    preview.value = DecisionHistoryRules.printLines(rows, "${day.value} · $scope", zone, snapshot.value.partial, System.currentTimeMillis())
    menu.value = false
}
private fun onDayPicked(onDayChanged: (String) -> Unit, day: MutableState<String>, selected: MutableState<Set<String>>, value: String) {
    // Keeps at most the first ten characters, and the old selection is cleared because it belonged
    // to the previous day.
    day.value = value.take(10)
    selected.value = emptySet()
    onDayChanged(day.value)
}
private fun undoLastChange(prefs: SharedPreferences, owner: String, onChanged: () -> Unit, undo: MutableState<DecisionHistoryStore.Undo?>, snapshot: MutableState<DecisionHistoryStore.Snapshot>, selected: MutableState<Set<String>>, message: MutableState<String>) {
    // Without a pending undo action, nothing changes.
    val action = undo.value ?: return
    val result = DecisionHistoryStore.undo(prefs, owner, action)
    // The pending action is cleared even if the undo fails, so each action gets only one attempt.
    undo.value = null
    reload(prefs, owner, snapshot, selected)
    message.value = if (result.ok) "${result.count} registro(s) restaurado(s)." else "Não foi possível desfazer: prazo encerrado, registro vencido ou conta alterada."
    // The caller is notified only when records were actually restored.
    if (result.ok) onChanged()
}
