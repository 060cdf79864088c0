package br.com.calvizo.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

// Decisions that share a package and offer token are ambiguous and get no fingerprint.
internal suspend fun loadCaptureCatalogue(owner: String?, context: Context, prefs: SharedPreferences): CaptureCatalogueLoad = if (owner == null) CaptureCatalogueLoad(null, failed = true) else runCatching { check(DriverHistoryStore.ownerUnchanged(owner)); val snapshot = OfferCaptureCatalogueStore.load(context, owner); val decisions = synchronized(OfferDecisionHistory) { val array = JSONArray(DriverHistoryStore.read(prefs, "offer_decisions", owner)); (0 until array.length()).mapNotNull { array.optJSONObject(it) }.groupBy { it.optString("package") + ":" + it.optLong("offerToken") }.filterValues { it.size == 1 }.mapValues { DecisionHistoryRules.fingerprint(it.value.single().toString()) } }; val receipts = runCatching { TripAccountingStore.captureReceiptIds(prefs, owner) }; check(DriverHistoryStore.ownerUnchanged(owner)); CaptureCatalogueLoad(owner, snapshot.rows.filterNotNull(), decisions, receipts.getOrElse { emptySet() }, snapshot.partial, financeFailed = receipts.isFailure) }.getOrElse { CaptureCatalogueLoad(owner, failed = true) }
