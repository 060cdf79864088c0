/*
 * Keeps each user's private trip receipts as one JSON array string in SharedPreferences, keyed by
 * the user id, holding both plain receipts and payment rows tied to a quoted trip. Reads go
 * through rawEntries, which parses and validates the stored rows, and then entries, which applies
 * voids and refunds from the adjustment journal and checks each trip's payment summary. Every
 * public operation holds one lock that is shared with the adjustment journal, and checks allowed()
 * before and after its work. recordPayment and addActual set a "_unconfirmed" flag before writing
 * and clear it only after a confirmed commit. While the flag is set, reads and further writes
 * throw until clear removes it.
 */
package br.com.calvizo.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

/**
 * Built this way, the ledger keeps adjustments in the same preferences as receipts; the secondary
 * constructors point them elsewhere. The allowed check is evaluated again at several points within
 * each operation, so a change of account or access partway through aborts the work.
 */
class PrivateTripLedger(
    private val prefs: SharedPreferences,
    private val userId: String,
    private val allowed: () -> Boolean = { DriverHistoryStore.ownerUnchanged(userId) && !EffectiveAccessRuntime.current().blocked }
) {
    private var adjustmentPrefs: SharedPreferences = prefs

    // A user id that is not a UUID makes construction throw before any preference key is built
    // from it.
    init { UUID.fromString(userId) }

    // Receipts and adjustments go to two separate preference files here; adjustmentPrefs is
    // reassigned in the body because the primary constructor has already set it to prefs.
    constructor(context: Context, userId: String, allowed: () -> Boolean = { DriverHistoryStore.ownerUnchanged(userId) && !EffectiveAccessRuntime.current().blocked }) : this(
        context.applicationContext.getSharedPreferences("private_trip_ledger", Context.MODE_PRIVATE),
        userId,
        allowed
    ) {
        adjustmentPrefs = context.applicationContext.getSharedPreferences("wallet_adjustments_r359", Context.MODE_PRIVATE)
    }

    // Lets the caller supply the adjustment preferences directly instead of the file that the
    // Context constructor opens.
    constructor(prefs: SharedPreferences, userId: String, allowed: () -> Boolean, adjustments: SharedPreferences) : this(prefs, userId, allowed) {
        adjustmentPrefs = adjustments
    }

    // A fresh journal is built on each call over adjustmentPrefs, with the same user and allowed
    // check, so it always reads the current stored state.
    private fun adjustments() = WalletAdjustmentJournalR359(adjustmentPrefs,userId,allowed)
    // Returns the stored rows with no adjustments applied. It throws while the unconfirmed flag is
    // set, and checks allowed again after parsing so that a read spanning an account change is
    // discarded.
    internal fun rawEntries(): List<PrivateTripEntry> = synchronized(lock) {
        if(!allowed())error("Account changed")
        if(prefs.getBoolean("${userId}_unconfirmed",false))error("Receipt persistence unconfirmed")
        val array = JSONArray(prefs.getString(userId, "[]"))
        // Missing, JSON-null, non-numeric, infinite or negative values all read as null rather
        // than failing; for example, a stored km of -3.0 becomes null.
        fun JSONObject.number(name: String) = if (has(name) && !isNull(name)) optDouble(name, Double.NaN).takeIf { it.isFinite() && it >= 0.0 } else null
        List(array.length()) { index ->
            val row = array.getJSONObject(index)
            // An estimated flag is kept only when its value is present, so returnKmEstimated=true
            // without returnKm reads as false.
            val returnKm = row.number("returnKm")
            val returnMinutes = row.number("returnMinutes")
            val entry = PrivateTripEntry(
                row.getString("id"),
                row.getLong("at"),
                row.getDouble("amount"),
                row.number("km"),
                row.number("minutes"),
                row.number("cost"),
                row.number("extras"),
                if (row.isNull("profit")) null else row.getDouble("profit"),
                returnKm,
                returnMinutes,
                returnKm != null && row.optBoolean("returnKmEstimated", false),
                returnMinutes != null && row.optBoolean("returnMinutesEstimated", false),
                row.optString("costReferenceMonth", "").takeIf(::validPrivateTripReferenceMonth),
                row.takeIf { it.has("paymentSchema") }?.getString("tripId"),
                row.takeIf { it.has("paymentSchema") }?.getString("paymentPhase")?.let(PrivateTripPaymentPhaseR354::valueOf),
                row.takeIf { it.has("paymentSchema") }?.getBoolean("closesTrip"),
                row.takeIf { it.has("paymentSchema") }?.getDouble("approvedAmount"),
                row.takeIf { it.has("paymentSchema") }?.getInt("quoteRevision"),
                replenishesRefund = if (row.has("paymentSchema")) row.optBoolean("replenishesRefund",false) else false
            )
            // Payment rows must carry the full schema; plain receipts must carry none of the payment fields.
            if (row.has("paymentSchema")) {
                // Payment rows must be schema 1, and their four measure keys must exist and be
                // null or finite and non-negative; unlike number(), a bad value here fails the
                // whole read.
                check(row.getInt("paymentSchema") == 1)
                check(listOf("km","minutes","cost","extras").all { row.has(it) && (row.isNull(it) || row.getDouble(it).let { value -> value.isFinite() && value >= 0.0 }) })
            } else check(listOf("tripId","paymentPhase","closesTrip","approvedAmount","quoteRevision").none(row::has))
            entry
        }.also { if (!allowed()) error("Account changed") }
    }
    // Gives the effective view after the refund rules merge the journal into the raw rows. For
    // each trip, the last row's approvedAmount must yield an available summary, otherwise the call
    // throws.
    fun entries(): List<PrivateTripEntry> = synchronized(lock) {
            val raw=rawEntries()
            val effective=WalletRefundRulesR359.effectivePrivate(raw,adjustments().entries())
            effective.filter { it.tripId!=null }.groupBy{it.tripId!!}.forEach{ (_,items)->
                val amount=items.last().approvedAmount
                check(amount!=null&&PrivateTripPaymentRulesR354.summary(effective,items.last().tripId!!,amount).available)
            }
            effective
        }
    // Rows match by tripId, or by their own id for plain receipts. The trip is deletable only when
    // each row's refunded cents equal its amount in cents; any exception, such as a bad id or a
    // locked ledger, gives false.
    fun canDelete(tripId:String):Boolean=runCatching{
        synchronized(lock){
        require(WalletRefundRulesR359.uuid(tripId))
        entries().filter{it.tripId?:it.id==tripId}.all{checkNotNull(PrivateTripPaymentRulesR354.cents(it.amount))==checkNotNull(PrivateTripPaymentRulesR354.cents(it.refundedAmount))}
        }
    }.getOrDefault(false)
    // Voids the receipts of one payment phase by appending VOID_RECEIPT adjustments rather than
    // editing stored rows. A null result from withCurrent maps to stale_quote, and any exception
    // maps to unavailable.
    fun unconfirmPayment(quoteStore:PrivateTripQuoteStore,expectedQuote:PrivateTripQuote,
        phase:PrivateTripPaymentPhaseR354,requestId:String,at:Long=System.currentTimeMillis(),
        expectedEntries:List<PrivateTripEntry>?=null):PrivateTripPaymentResultR354=runCatching{
        quoteStore.withCurrent(userId,expectedQuote){
            synchronized(lock){
            check(allowed());require(WalletRefundRulesR359.uuid(requestId)&&at>0&&at<=System.currentTimeMillis())
            val ledger=adjustments()
            val current=ledger.entries()
            // A retried requestId returns already_saved only if every adjustment with that
            // operation id voids this trip and phase at the same time; any mismatch returns
            // conflict and nothing is written.
            val replay=current.filter{it.operationId==requestId}
            if(replay.isNotEmpty())return@withCurrent PrivateTripPaymentResultR354(if(replay.all{it.kind==WalletAdjustmentKindR359.VOID_RECEIPT&&it.source.tripId==expectedQuote.id&&(it.source.phase?:PrivateTripPaymentPhaseR354.SETTLEMENT)==phase&&it.at==at})"already_saved" else "conflict")
            val staged=entries()
            // When given, expectedEntries must equal the current effective list, so a caller can
            // only void what it last saw.
            if(expectedEntries!=null&&staged!=expectedEntries)return@withCurrent PrivateTripPaymentResultR354("stale_receipt")
            // Rows with no payment phase count as SETTLEMENT, which lets plain receipts for this
            // trip id be voided as the settlement.
            val receipt=staged.filter{(it.tripId?:it.id)==expectedQuote.id&&(it.paymentPhase?:PrivateTripPaymentPhaseR354.SETTLEMENT)==phase}
            if(receipt.isEmpty())return@withCurrent PrivateTripPaymentResultR354("stale_receipt")
            if(receipt.any{it.refundedAmount>0})return@withCurrent PrivateTripPaymentResultR354("refund_attached")
            // The void time cannot precede any matched receipt's confirmation; a violation throws
            // and surfaces as unavailable.
            require(receipt.all{at>=it.confirmedAt})
            val voids=receipt.map{entry->
                val source=checkNotNull(WalletRefundRulesR359.source(WalletRefundRulesR359.privateDetail(entry)))
                // Adjustment ids are name-based UUIDs from the request and entry ids, so retrying
                // the same request produces the same ids.
                WalletAdjustmentR359(UUID.nameUUIDFromBytes("R359:$requestId:${entry.id}".toByteArray()).toString(),requestId,WalletAdjustmentKindR359.VOID_RECEIPT,source,source.originalCents,at)
            }
            // The journal's fingerprint is passed along with the voids, and the journal's own
            // result code is returned.
            PrivateTripPaymentResultR354(ledger.append(voids,ledger.fingerprint()).code)
            }
        }?:PrivateTripPaymentResultR354("stale_quote")
    }.getOrElse{PrivateTripPaymentResultR354("unavailable")}
    // The summary is computed from the adjusted entries, so voided or refunded rows are already
    // reflected.
    fun paymentSummary(quote:PrivateTripQuote,requestedAdvance:Double?=null)=
        PrivateTripPaymentRulesR354.summary(entries(),quote.id,quote.plannedAmount,requestedAdvance)
    fun adjustmentEntries()=adjustments().entries()
    fun finalizedTripIds() = PrivateTripPaymentRulesR354.finalizedTripIds(entries())
    // Appends one payment row chosen by the payment rules, inside the quote store's check that
    // expectedQuote is still current.
    fun recordPayment(quoteStore: PrivateTripQuoteStore, expectedQuote: PrivateTripQuote, request: PrivateTripPaymentRequestR354): PrivateTripPaymentResultR354 = runCatching {
        quoteStore.withCurrent(userId, expectedQuote) {
            synchronized(lock) {
            if (!allowed()) error("Account changed")
            val current = entries()
            // The raw string is kept both to detect concurrent changes and to restore it if the
            // write fails.
            val previous = prefs.getString(userId, null)
            val rawRequestExists = rawEntries().any{it.id==request.requestId}
            // The id is stored but missing from the effective list, meaning it was voided, so it
            // is reported instead of being recorded again.
            if (rawRequestExists && current.none { it.id == request.requestId }) return@withCurrent PrivateTripPaymentResultR354("voided_receipt")
            // When the plan has no entry, its result is returned without writing anything.
            val plan = PrivateTripPaymentRulesR354.plan(current, expectedQuote, request, System.currentTimeMillis())
            val entry = plan.entry ?: return@withCurrent plan.result
            val array = JSONArray(previous ?: "[]")
            // Caps the ledger at 2000 rows, since the check runs before the new row is added.
            check(array.length() < 2000)
            array.put(JSONObject()
                .put("paymentSchema", 1)
                .put("id", entry.id)
                .put("at", entry.confirmedAt)
                .put("amount", entry.amount)
                .put("km", entry.km ?: JSONObject.NULL)
                .put("minutes", entry.minutes ?: JSONObject.NULL)
                .put("cost", entry.cost ?: JSONObject.NULL)
                .put("extras", entry.extras ?: JSONObject.NULL)
                .put("profit", entry.profit ?: JSONObject.NULL)
                .put("tripId", entry.tripId)
                .put("paymentPhase", entry.paymentPhase!!.name)
                .put("closesTrip", entry.closesTrip)
                .put("approvedAmount", entry.approvedAmount)
                .put("quoteRevision", entry.quoteRevision)
                .put("replenishesRefund", entry.replenishesRefund))
            if (!allowed()) error("Check failed.")
            // Aborts if the stored string changed since it was read above.
            check(prefs.getString(userId, null) == previous) { "Receipt changed" }
            // The flag stays set until the write is confirmed, so reads refuse a half-written ledger.
            val pendingKey = "${userId}_unconfirmed"
            check(prefs.edit().putBoolean(pendingKey, true).commit())
            // The second lambda restores the previous string, or removes the key when there was
            // none before.
            val committed = FinancialHistoryCommitRules.writeWithCompensation({ allowed() && prefs.edit().putString(userId, array.toString()).commit() && allowed() }) { prefs.edit().run { if (previous == null) remove(userId) else putString(userId, previous) }.commit() }
            // On failure the flag is set again and the throw surfaces as unavailable, leaving
            // later reads blocked until clear.
            if (!committed || !allowed()) { prefs.edit().putBoolean(pendingKey, true).commit(); error("Receipt persistence unconfirmed") }
            check(prefs.edit().putBoolean(pendingKey, false).commit() && allowed()) { prefs.edit().putBoolean(pendingKey, true).commit(); error("Receipt persistence unconfirmed") }
            plan.result
            }
        } ?: PrivateTripPaymentResultR354("stale_quote") }
        .getOrElse { PrivateTripPaymentResultR354("unavailable") }

    // Stores a plain receipt from a trip result. It returns false when the id is voided or already
    // stored, and true after the commit; this path writes once and does not set the unconfirmed
    // flag.
    @Throws(JSONException::class)
    fun add(receipt: PrivateTripReceipt): Boolean {
        return synchronized(lock) {
        if(!allowed())error("Account changed")
        if(prefs.getBoolean("${userId}_unconfirmed",false))error("Receipt persistence unconfirmed")
        UUID.fromString(receipt.id)
        if (WalletRefundRulesR359.voided(adjustments().entries()).contains("private:${receipt.id}")) return false
        val result = receipt.result
        val referenceMonth = result.costReferenceMonth
        // Profit may be negative but must be finite, and an estimated flag requires its matching
        // return value.
        val validFinance = receipt.confirmedAt > 0L &&
            listOf(result.finalPrice, result.totalKm, result.totalMinutes, result.operatingCost, result.extraCost)
                .all { it.isFinite() && it >= 0.0 } && result.estimatedProfit.isFinite() &&
            listOfNotNull(result.returnDistanceKm, result.returnDurationMinutes)
                .all { it.isFinite() && it >= 0.0 } &&
            (referenceMonth == null || validPrivateTripReferenceMonth(referenceMonth)) &&
            !(result.returnDistanceEstimated && result.returnDistanceKm == null) &&
            !(result.returnTimeEstimated && result.returnDurationMinutes == null)
        require(validFinance) { "Failed requirement." }
        val entries = JSONArray(prefs.getString(userId, "[]"))
        // A receipt id already used as a tripId by payment rows cannot also become a plain
        // receipt.
        if ((0 until entries.length()).any { entries.getJSONObject(it).optString("tripId") == receipt.id }) {
            error("Trip has staged receipts")
        }
        // A duplicate id returns false without comparing the stored contents.
        if ((0 until entries.length()).any { entries.getJSONObject(it).getString("id") == receipt.id }) return false
        check(entries.length() < 2000) { "Local ledger capacity reached" }
        entries.put(JSONObject()
            .put("id", receipt.id)
            .put("at", receipt.confirmedAt)
            .put("amount", result.finalPrice)
            .put("km", result.totalKm)
            .put("minutes", result.totalMinutes)
            .put("cost", result.operatingCost)
            .put("extras", result.extraCost)
            .put("profit", result.estimatedProfit)
            .apply {
                // Return fields are written only when present, matching how rawEntries ignores
                // estimated flags without a value.
                result.returnDistanceKm?.let {
                    put("returnKm", it)
                    put("returnKmEstimated", result.returnDistanceEstimated)
                }
                result.returnDurationMinutes?.let {
                    put("returnMinutes", it)
                    put("returnMinutesEstimated", result.returnTimeEstimated)
                }
                referenceMonth?.let { put("costReferenceMonth", it) }
            })
        check(prefs.edit().putString(userId, entries.toString()).commit())
        true
        }
    }

    // Records actual figures for a trip. Unknown measures are stored as JSON null, and the same
    // two-phase flag write as recordPayment is used.
    fun addActual(id: String, at: Long, amount: Double, km: Double?, minutes: Double?, cost: Double?, extras: Double?): Boolean {
        return synchronized(lock) {
        if (!allowed()) error("Account changed")
        UUID.fromString(id)
        if(prefs.getBoolean("${userId}_unconfirmed",false))error("Receipt persistence unconfirmed")
        if(WalletRefundRulesR359.voided(adjustments().entries()).contains("private:$id"))return false
        // The amount must be strictly positive, and at must not be in the future.
        require(at > 0 && at <= System.currentTimeMillis() && amount.isFinite() && amount > 0 && listOfNotNull(km, minutes, cost, extras).all { it.isFinite() && it >= 0.0 })
        val entries = JSONArray(prefs.getString(userId, "[]"))
        if ((0 until entries.length()).any { entries.getJSONObject(it).optString("tripId") == id }) {
            error("Trip has staged receipts")
        }
        // An existing row only counts as saved when it matches this call exactly.
        (0 until entries.length()).map(entries::getJSONObject).firstOrNull { it.getString("id") == id }?.let {
            return !prefs.getBoolean("${userId}_unconfirmed",false)&&it.getLong("at") == at && it.getDouble("amount") == amount &&
                listOf("km" to km, "minutes" to minutes, "cost" to cost, "extras" to extras).all { (name, value) ->
                    if (value == null) it.isNull(name) else !it.isNull(name) && it.getDouble(name) == value
                }
        }
        if (entries.length() >= 2000) error("Check failed.")
        // Profit is derived only when both costs are known: an amount of 100, cost of 30 and
        // extras of 5 store 65.
        val profit = if (cost != null && extras != null) amount - cost - extras else null
        require(profit == null || profit.isFinite())
        entries.put(JSONObject().put("id", id).put("at", at).put("amount", amount)
            .put("km", km ?: JSONObject.NULL).put("minutes", minutes ?: JSONObject.NULL)
            .put("cost", cost ?: JSONObject.NULL).put("extras", extras ?: JSONObject.NULL).put("profit", profit ?: JSONObject.NULL))
        if (!allowed()) error("Check failed.")
        val previous = prefs.getString(userId, null)
        val pendingKey="${userId}_unconfirmed"
        check(prefs.edit().putBoolean(pendingKey,true).commit()){"Check failed."}
        // allowed is checked after the commit, so an account change during the write takes the
        // restore path.
        val committed=FinancialHistoryCommitRules.writeWithCompensation({prefs.edit().putString(userId, entries.toString()).commit() && allowed()}){
            prefs.edit().run{ if(previous==null) remove(userId) else putString(userId,previous) }.commit() }
        if(!committed){prefs.edit().putBoolean(pendingKey,true).commit();error("Receipt persistence unconfirmed")}
        check(prefs.edit().putBoolean(pendingKey,false).commit()){prefs.edit().putBoolean(pendingKey,true).commit();error("Receipt persistence unconfirmed")}
        true
        }
    }

    companion object {
        /**
         * Sharing the journal's lock serializes receipt writes with adjustment writes.
         */
        private val lock = WalletAdjustmentJournalR359.lock
        /**
         * Deletes only this user's receipts and unconfirmed flag from the receipt file; the
         * adjustment preferences are left as they are.
         */
        fun clear(context: Context, userId: String) {
            UUID.fromString(userId)
            synchronized(lock) {
                check(context.getSharedPreferences("private_trip_ledger", Context.MODE_PRIVATE)
                    .edit().remove(userId).remove("${userId}_unconfirmed").commit())
            } }
    }
}
