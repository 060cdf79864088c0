/*
 * Finds the one image URI tied to a wallet row's snapshot decision, or returns null. Every failed
 * check or error inside runCatching turns into that null. guard is checked again after each slow
 * step, so a call that has gone stale gives no URI.
 */
package br.com.calvizo.app

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

internal suspend fun findImageUri(
    context: Context,
    prefs: SharedPreferences,
    owner: String,
    row: UnifiedWalletRowR342,
    guard: () -> Boolean
): String? = runCatching {
    check(guard())
    val snapshot = checkNotNull(row.snapshotDecision)
    val currentHistory = DecisionHistoryStore.load(prefs, owner).rows
    // The snapshot must still equal exactly one entry in the current history, so an edited,
    // removed or duplicated decision gives null.
    check(currentHistory.singleOrNull { decision -> decision.id == snapshot.id } == snapshot)
    val links = FinancialIdentityRules.links(currentHistory.map { it.id to it.accountingId })
    check(snapshot.id !in links.ambiguous)
    val canonical = links.canonical(snapshot.id)
    // Keeps this owner's valid captures whose decision shares the snapshot's canonical identity
    // and is not ambiguous. distinct means two captures of the same URI still count as one.
    val uris = OfferCaptureCatalogueStore.load(context, owner).rows.filterNotNull().filter { item ->
        item.ownerScope == OfferCaptureGroupingRules.ownerScope(owner) &&
            item.decisionId != null &&
            item.decisionId !in links.ambiguous &&
            links.canonical(item.decisionId) == canonical &&
            OfferCaptureGroupingRules.valid(item)
    }.map { it.uri }.distinct()
    val uri = uris.singleOrNull() ?: error("No unique available image")
    check(guard())
    // Opening the descriptor confirms the image is still readable.
    val descriptor = context.contentResolver.openAssetFileDescriptor(Uri.parse(uri), "r")
        ?: error("Image unavailable")
    // Opening the descriptor and closing it at once only tests that the URI can be read.
    descriptor.use { }
    check(guard())
    uri
}.getOrNull()
