/*
 * Records refunds against completed receipts and hides receipts that are fully refunded, writing
 * both as adjustments to a journal kept per owner. A caller first calls prepare, which checks a
 * receipt and captures it together with the journal fingerprint and, for private trips, the quote
 * revision. It then passes that target to record or hideFullyRefunded, which check the receipt,
 * the voided set, the refunded total and the fingerprint again before appending. Every write takes
 * the OfferDecisionHistory monitor first and then WalletAdjustmentJournalR359.lock, and keeping
 * that order avoids lock-order deadlocks. Identities prefixed "private:" use the extra hooks for
 * quotes and deletion.
 */
package br.com.calvizo.app

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/**
 * Receipts and the hooks for private trips are passed in as functions, so each public constructor
 * chooses where the data comes from.
 */
class WalletRefundStoreR359 private constructor(
    private val journal: WalletAdjustmentJournalR359,
    private val owner: String,
    private val allowed: () -> Boolean,
    private val receipts: () -> List<FinancialPeriodDetail>,
    private val privateCanDelete: ((String) -> Boolean)?,
    private val privateHider: ((String, Int?, () -> WalletAdjustmentResultR359) -> WalletAdjustmentResultR359)? = null,
    private val quoteRevision: ((String) -> Int?)? = null,
    private val protectionPrefs: SharedPreferences? = null
) {
    /**
     * The receipts lambda fails its check when access is not allowed or when either store loaded
     * only partially, so callers get an exception and never a short list.
     */
    constructor(
        context: Context,
        owner: String,
        allowed: () -> Boolean = { DriverHistoryStore.ownerUnchanged(owner) && !EffectiveAccessRuntime.current().blocked }
    ) : this(
        journal = WalletAdjustmentJournalR359(context.applicationContext.getSharedPreferences("wallet_adjustments_r359", Context.MODE_PRIVATE), owner, allowed),
        owner = owner,
        allowed = allowed,
        receipts = {
            check(allowed())
            val prefs = context.applicationContext.getSharedPreferences("drivemax", Context.MODE_PRIVATE)
            val financial = TripAccountingStore.load(prefs, owner); val decisions = DecisionHistoryStore.load(prefs, owner)
            check(!financial.partial && !decisions.partial)
            // Unbounded range so every completed row is included.
            val range = FinancialPeriodRange(LocalDate.of(1, 1, 1), LocalDate.of(9999, 12, 31), ZoneId.systemDefault())
            FinancialPeriodRules.build(decisions.rows, financial.history, financial.pending, range).completedRows +
                PrivateTripLedger(context, owner, allowed).entries().map { WalletRefundRulesR359.privateDetail(it) }
        },
        privateCanDelete = { id -> PrivateTripLedger(context, owner, allowed).canDelete(id) },
        privateHider = { id, expectedRevision, hide ->
            val quotes = PrivateTripQuoteStore(context, owner, allowed)
            val current = quotes.all().singleOrNull { it.id == id }
            if (current?.revision != expectedRevision) WalletAdjustmentResultR359("stale_quote")
            else if (current == null) hide()
            else quotes.withCurrent(owner, current) {
                // Outer locks are taken in the same order as in record and hideOnly, and hideOnly
                // takes them again on the same thread. A revision mismatch, including a quote that
                // appeared or vanished, yields stale_quote, and an absent quote with a null
                // expected revision hides directly.
                synchronized(OfferDecisionHistory) { synchronized(WalletAdjustmentJournalR359.lock) { quotes.removeAfterRefund(current, hide) } }
            } ?: WalletAdjustmentResultR359("stale_quote")
        },
        quoteRevision = { id -> PrivateTripQuoteStore(context, owner, allowed).all().singleOrNull { it.id == id }?.revision },
        protectionPrefs = context.applicationContext.getSharedPreferences("drivemax", Context.MODE_PRIVATE)
    )
    /**
     * Without a hider, quote revisions or protection prefs, record skips protection and
     * hideFullyRefunded always goes through hideOnly.
     */
    constructor(prefs: SharedPreferences, owner: String, allowed: () -> Boolean, receipts: () -> List<FinancialPeriodDetail>, privateCanDelete: ((String) -> Boolean)? = null) : this(
        journal = WalletAdjustmentJournalR359(prefs, owner, allowed),
        owner = owner,
        allowed = allowed,
        receipts = receipts,
        privateCanDelete = privateCanDelete,
        privateHider = null,
        quoteRevision = null,
        protectionPrefs = null
    )
    fun entries(): List<WalletAdjustmentR359> = journal.entries()
    fun hiddenIdentities(): Set<String> = WalletRefundRulesR359.hidden(entries())
    /**
     * The result is true once the refunded total for the identity is above zero.
     */
    fun hasRefund(identity: String): Boolean = WalletRefundRulesR359.returned(entries(), identity) > 0L
    /**
     * Returns null when no row matches or when distinct rows share the identity, and callers turn
     * that null into a failure with checkNotNull.
     */
    private fun current(identity: String): FinancialPeriodDetail? = receipts().filter { it.identity == identity }.distinct().singleOrNull()
    fun prepare(row: FinancialPeriodDetail): WalletRefundTargetR359 {
        val identity = row.identity
        // The quote revision is read before the locks are taken and is stored in the target, so
        // the hider can later detect a quote that changed.
        val revision = if (identity.startsWith("private:")) quoteRevision?.invoke(row.tripIdentity ?: identity.removePrefix("private:")) else null
        return synchronized(OfferDecisionHistory) { synchronized(WalletAdjustmentJournalR359.lock) {
        if (!allowed()) error("Check failed.")
        val saved = entries()
        // Only plain receipts can be refunded, never rows that are themselves adjustments.
        check(row.adjustmentKind == null)
        val source = checkNotNull(WalletRefundRulesR359.source(row)); val detail = checkNotNull(current(identity))
        // The caller's row must still match the current receipt, otherwise the refund would rest
        // on old amounts.
        check(WalletRefundRulesR359.source(detail) == source) { "Receipt changed" }
        check(identity !in WalletRefundRulesR359.voided(saved)) { "Receipt was unconfirmed" }
        val refunded = WalletRefundRulesR359.returned(saved, identity)
        check(refunded <= source.originalCents)
        // Access is checked again after the target is built, because the owner could have changed
        // while receipts were loading.
        WalletRefundTargetR359(detail, source, refunded, journal.fingerprint(), revision).also { if (!allowed()) error("Check failed.") }
    }}}
    /**
     * runCatching maps any thrown check to owner_changed when access is lost, and otherwise to
     * data_error.
     */
    fun record(target: WalletRefundTargetR359, cents: Long, at: Long, requestId: String): WalletAdjustmentResultR359 = synchronized(OfferDecisionHistory) { synchronized(WalletAdjustmentJournalR359.lock) { runCatching {
        if (!allowed()) return WalletAdjustmentResultR359("owner_changed")
        // The request id must be a UUID, and the time must fall between the receipt's receivedAt
        // and now.
        require(WalletRefundRulesR359.uuid(requestId) && cents > 0L && at >= target.source.receivedAt && at <= System.currentTimeMillis())
        val saved = entries(); val adjustment = WalletAdjustmentR359(requestId, requestId, WalletAdjustmentKindR359.REFUND, target.source, cents, at)
        // Retries are idempotent: the same id with an identical adjustment returns already_saved,
        // and the same id with different content returns conflict.
        saved.singleOrNull { it.id == requestId }?.let { return WalletAdjustmentResultR359(if (it == adjustment) "already_saved" else "conflict") }
        val latest = checkNotNull(current(target.identity)); if (WalletRefundRulesR359.source(latest) != target.source) return WalletAdjustmentResultR359("stale_receipt")
        if (target.identity in WalletRefundRulesR359.voided(saved)) return WalletAdjustmentResultR359("stale_receipt")
        // A changed fingerprint means the journal was written after prepare, so the target is
        // refused.
        if (journal.fingerprint() != target.journalFingerprint) return WalletAdjustmentResultR359("stale_receipt")
        // For example, with 5000 original and 3000 already refunded, 2500 gives over_refund while
        // 2000 passes.
        val refunded = WalletRefundRulesR359.returned(saved, target.identity); if (cents > target.originalCents - refunded) return WalletAdjustmentResultR359("over_refund")
        // Only non-private receipts are protected, using the identity, offerId and decisionId with
        // nulls dropped, and a false result stops the append.
        protectionPrefs?.let { prefs ->
            if (!target.identity.startsWith("private:") && !WalletRefundProtectionR359.protect(prefs, owner, setOfNotNull(target.identity, target.snapshot.offerId, target.snapshot.decisionId), allowed)) return WalletAdjustmentResultR359("persist_failed")
        }
        // The fingerprint taken in prepare is passed along with the new adjustment.
        journal.append(listOf(adjustment), target.journalFingerprint)
    }.getOrElse { WalletAdjustmentResultR359(if (!allowed()) "owner_changed" else "data_error") } }}
    /**
     * For a private target that has a trip id, and when a hider is present, the hide runs inside
     * the hider so that the quote is removed together with it.
     */
    fun hideFullyRefunded(target: WalletRefundTargetR359): WalletAdjustmentResultR359 = runCatching {
        val tripId = target.tripId
        if (target.identity in hiddenIdentities()) WalletAdjustmentResultR359("already_saved")
        else if (target.identity.startsWith("private:") && tripId != null && privateHider != null)
            privateHider(tripId, target.quoteRevision) { hideOnly(target) }
        else hideOnly(target)
    }.getOrElse { WalletAdjustmentResultR359(if (!allowed()) "owner_changed" else "data_error") }
    private fun hideOnly(target: WalletRefundTargetR359): WalletAdjustmentResultR359 = synchronized(OfferDecisionHistory) { synchronized(WalletAdjustmentJournalR359.lock) { runCatching {
        if (!allowed()) return WalletAdjustmentResultR359("owner_changed")
        val saved = entries(); val latest = checkNotNull(current(target.identity))
        if (WalletRefundRulesR359.source(latest) != target.source) return WalletAdjustmentResultR359("stale_receipt")
        if (target.identity in WalletRefundRulesR359.voided(saved)) return WalletAdjustmentResultR359("stale_receipt")
        // The refunded total must equal the original exactly, so a partial refund cannot be
        // hidden.
        if (WalletRefundRulesR359.returned(saved, target.identity) != target.originalCents) return WalletAdjustmentResultR359("not_fully_refunded")
        val tripId = target.tripId
        // A private trip is hidden only when the ledger confirms its trip can be deleted.
        if (target.identity.startsWith("private:") && (tripId == null || privateCanDelete?.invoke(tripId) != true)) return WalletAdjustmentResultR359("not_fully_refunded")
        val sources = if (target.identity.startsWith("private:")) receipts().mapNotNull(WalletRefundRulesR359::source).filter { it.identity.startsWith("private:") && it.tripId == tripId }
        else listOf(target.source)
        val alreadyHidden = WalletRefundRulesR359.hidden(saved)
        val pending = sources.filterNot { it.identity in alreadyHidden }
        // If everything is already hidden, nothing is appended and already_saved is returned.
        if (pending.isEmpty()) return WalletAdjustmentResultR359("already_saved")
        if (journal.fingerprint() != target.journalFingerprint) return WalletAdjustmentResultR359("stale_receipt")
        if (pending.any { WalletRefundRulesR359.returned(saved, it.identity) != it.originalCents }) return WalletAdjustmentResultR359("not_fully_refunded")
        val now = System.currentTimeMillis()
        journal.append(pending.map { source ->
            // Name-based UUID: the same owner and receipt always yield the same hide id.
            val id = UUID.nameUUIDFromBytes("R359:$owner:hide:${source.identity}".toByteArray()).toString()
            // A hide carries zero cents and the current time, and its id is used for both id
            // fields.
            WalletAdjustmentR359(id, id, WalletAdjustmentKindR359.HIDE, source, 0L, now)
        }, journal.fingerprint())
    }.getOrElse { WalletAdjustmentResultR359(if (!allowed()) "owner_changed" else "data_error") } }}
}
