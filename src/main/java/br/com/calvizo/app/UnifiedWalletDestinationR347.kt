/*
 * Shows the recorded destination for one wallet row by resolving it from the owner's offer
 * decision ledger and capture catalogue in the "drivemax" preferences. A preference listener bumps
 * a revision counter, and the bump restarts the loading effect. The effect checks an owner guard
 * before, during and after the IO work, and any failure leaves the value null, which displays as
 * "not recorded".
 */
package br.com.calvizo.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

@Composable
fun WalletDestinationValueR347(destination: String?, english: Boolean) {
    // A null destination falls back to localized placeholder text instead of an empty value.
    WalletValueR342(
        label = if (english) "Destination" else "Destino",
        value = destination ?: if (english) "Not recorded" else "Não informado"
    )
}

@Composable
fun WalletDestinationR347(owner: String?, row: UnifiedWalletRowR342) {
    val context = LocalContext.current
    val prefs = remember(context) { context.getSharedPreferences("drivemax", Context.MODE_PRIVATE) }
    // Keyed on owner and row, so the counter and the value reset whenever either changes.
    val revision = remember(owner, row) { mutableIntStateOf(0) }
    val destination = remember(owner, row) { mutableStateOf<String?>(null) }
    DisposableEffect(prefs, owner, row) {
        val ledgerKey = DriverHistoryStore.key("offer_decisions", owner)
        // Re-resolve when the owner's decision ledger or the capture catalogue changes.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == ledgerKey || key == "offer_capture_catalogue_changed") revision.intValue += 1
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    LaunchedEffect(owner, row, revision.intValue) {
        // Clearing first keeps the previous row's destination from showing while the new one
        // loads.
        destination.value = null
        val ownerGuard = EffectiveAccessRuntime.currentSessionOwnerGuard(owner) { DriverHistoryStore.ownerUnchanged(owner) }
        if (owner == null || !ownerGuard()) return@LaunchedEffect
        val resolved = withContext(Dispatchers.IO) {
            runCatching {
                check(ownerGuard())
                val array = JSONArray(DriverHistoryStore.read(prefs, "offer_decisions", owner))
                val objects = (0 until array.length()).map { array.getJSONObject(it) }
                // One unidentifiable entry makes error throw, so runCatching turns the whole
                // resolve into null.
                val decisions = objects.map { DecisionHistoryStore.entry(it) ?: error("Unidentified record") }
                // With singleOrNull, zero matches or two or more matches both give a null exact
                // decision.
                val exact = objects.singleOrNull { DecisionHistoryStore.entry(it) == row.snapshotDecision }
                    ?.let { AcceptedDestinationJson.decision(it) }
                val catalogue = OfferCaptureCatalogueStore.load(context, owner)
                val result = UnifiedWalletDestinationRulesR347.resolve(owner, row, decisions, exact, catalogue)
                check(ownerGuard())
                result
            }.getOrNull()
        }
        // The guard is checked again after IO returns, so a result from a changed session is not
        // published.
        if (ownerGuard()) destination.value = resolved
    }
    WalletDestinationValueR347(destination.value, english = LocalAppLanguage.current == "en")
}
