package br.com.calvizo.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

// Bumps the returned revision whenever a preference key belonging to this owner changes.
@Composable fun privateTripRevision(owner: String): Int {
    val context = LocalContext.current
    val revision = remember(owner) { mutableIntStateOf(0) }
    DisposableEffect(owner, context) {
        val files = listOf("private_trip_quotes", "private_trip_ledger", "wallet_adjustments_r359")
            .map { context.getSharedPreferences(it, Context.MODE_PRIVATE) }
        // A null key arrives when a file is cleared, so any clear bumps every owner's revision;
        // prefixes match both plain and "r359:" keys.
        val l = SharedPreferences.OnSharedPreferenceChangeListener { _, k ->
            if (k == null || k == owner || k.startsWith("${owner}_") ||
                k == "r359:$owner" || k.startsWith("r359:${owner}_")
            ) revision.intValue += 1
        }
        files.forEach { it.registerOnSharedPreferenceChangeListener(l) }
        onDispose {
            files.forEach { it.unregisterOnSharedPreferenceChangeListener(l) }
        }
    }
    return revision.intValue
}

@Composable
fun PrivateTripWorkspace(
    owner: String, criteria: DriverCriteria, basis: PrivateTripCostBasis?,
    onOpenCriteria: () -> Unit, openId: String? = null, requestReceipt: Boolean = false,
    onOpened: () -> Unit = {},
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val store = remember(owner) { PrivateTripQuoteStore(context, owner) }
    val ledger = remember(owner) { PrivateTripLedger(context, owner) }
    val revision = privateTripRevision(owner)
    // Reloads whenever revision changes; read failures reach the content as a failed Result
    // instead of crashing composition.
    val loaded = remember(owner, revision) { runCatching { store.all() to ledger.entries() } }
    // Remembered per store so the callbacks keep their identity across recompositions.
    val save: (PrivateTripQuote, PrivateTripQuote) -> Boolean = remember(store) {
        { before, after -> store.save(before, after) }
    }
    val remove: (PrivateTripQuote) -> Boolean = remember(store) { { quote -> store.remove(quote) } }
    val addActual: (PrivateTripQuote, Double, Long, Double, Double, Double) -> Boolean =
        remember(store, ledger) { { quote, fare, changed, km, minutes, extras ->
            check(store.all().firstOrNull { it.id == quote.id } == quote && !quote.deleted) { "Quote changed" }
            ledger.addActual(
                quote.id, changed, fare, km, minutes,
                PrivateTripAgendaRules.actualCost(quote, km, minutes), extras,
            )
        } }
    PrivateTripWorkspaceContent(
        owner, criteria, basis, loaded, onOpenCriteria, openId, requestReceipt,
        onOpened, save, remove, addActual,
    )
}
