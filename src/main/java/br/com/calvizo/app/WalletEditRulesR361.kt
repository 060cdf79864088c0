/*
 * Validates and plans an in-place correction of one confirmed platform receipt inside the
 * serialized trip history. eligibility classifies a wallet row. prepare matches that row against
 * the decoded history and captures a target snapshot: the row's position, fingerprint and alias
 * set, plus the state it was read from. plan must receive that target. It rebuilds the target from
 * the stored state, validates the new input, rechecks the live state against the snapshot and
 * returns the rewritten history. Every outcome is a string code, which message turns into
 * Portuguese text, or English when en is true.
 */
package br.com.calvizo.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Plans a correction of one confirmed local platform receipt.
 *
 * Offer identity, source and cost basis stay fixed; the received amount, completion time, distance
 * and minutes may change. Recalculation starts from the receipt's preserved cost snapshot, never
 * the current settings. The request and input fingerprints stored on the row support idempotent
 * retry and stale-row rejection.
 */
object WalletEditRulesR361 {
    /**
     * Row keys written by plan: the correction's request id and a digest of its input, read back
     * to recognise a retried or conflicting request.
     */
    const val REQUEST = "walletEditRequestR361"
    const val INPUT = "walletEditInputR361"

    /**
     * index is the element's position in the raw history array and decodedIndex its position among
     * decoded receipts; because context rejects any undecodable element, the two are equal
     * whenever a Receipt exists.
     */
    private data class Receipt(val index: Int, val decodedIndex: Int, val raw: JSONObject, val ride: TripResult)
    private data class Context(
        val history: JSONArray,
        val receipts: List<Receipt>,
        val decisions: List<JSONObject>,
        val links: FinancialIdentityRules.Links
    )

    /**
     * Blank text and the literal text "null" both count as having no offer id.
     */
    private fun id(row: JSONObject): String? = row.optString("offerId").takeUnless { it.isBlank() || it == "null" }
    /**
     * Builds a source key from package and token, e.g. package "p" with token 42 gives "p:42"; a
     * missing token yields 0.
     */
    private fun sourceId(row: JSONObject): String = "${row.optString("package")}:${row.optLong("offerToken")}"
    private fun hash(row: JSONObject): String = DecisionHistoryRules.fingerprint(row.toString())

    /**
     * Throws if any history element is not an object or does not decode as a receipt, or if
     * pending or accounted data fails to parse; callers turn the exception into "data_error".
     */
    private fun context(s: TripAccountingRules.State): Context {
        val history = JSONArray(s.history)
        val receipts = mutableListOf<Receipt>()
        for (i in 0 until history.length()) {
            val raw = history.optJSONObject(i) ?: continue
            val ride = TripAccountingRules.result(raw) ?: continue
            receipts += Receipt(i, receipts.size, raw, ride)
        }
        require(receipts.size == history.length())
        val decisionArray = JSONArray(s.decisions)
        // A decision alias requires both a real package and a strictly positive offer token.
        val decisions = (0 until decisionArray.length())
            .map { decisionArray.getJSONObject(it) }
            .filter { it.optLong("offerToken") > 0L && it.optString("package").isNotBlank() }
        // Maps each decision's source key to its accounting id, with blank or "null" ids passed as
        // null.
        val links = FinancialIdentityRules.links(decisions.map { sourceId(it) to it.optString("accountingId").takeIf(String::isNotBlank).takeUnless { value -> value == "null" } })
        // Pending and accounted data must still parse.
        JSONArray(s.pending)
        JSONObject(s.accounted)
        return Context(history, receipts, decisions, links)
    }

    /**
     * Returns an empty set for a receipt with no offer id. Otherwise it returns the sorted raw id,
     * its canonical id and every decision source that resolves to the same canonical id. It throws
     * when any of these is ambiguous. It also throws when the text before the first ':' is not one
     * of the three allowed prefixes, so an id without a colon passes only if it is exactly
     * "manual". Duplicate decision sources also make it throw.
     */
    private fun aliases(c: Context, r: Receipt): Set<String> {
        val raw = id(r.raw) ?: return emptySet()
        val canonical = c.links.canonical(raw)
        require(raw !in c.links.ambiguous && canonical !in c.links.ambiguous)
        val allowed = setOf("manual", "com.ubercab.driver", "com.app99.driver")
        require(raw.substringBefore(':') in allowed)
        val rows = c.decisions.filter { c.links.canonical(sourceId(it)) == canonical }
        require(rows.map(::sourceId).distinct().size == rows.size && rows.none { sourceId(it) in c.links.ambiguous })
        // Private-trip sources never alias a platform receipt.
        require(rows.none { it.optString("package") == "drivemax.private" })
        return (setOf(raw, canonical) + rows.map(::sourceId)).toSortedSet()
    }

    /**
     * Linked receipts are keyed by canonical offer id; an unlinked one is keyed by its position,
     * so inserting or removing earlier rows changes its identity and makes prepare or plan report
     * "stale_receipt".
     */
    private fun identity(c: Context, r: Receipt): String =
        id(r.raw)?.let { "offer:${c.links.canonical(it)}" } ?: "unlinked:completed:${r.decodedIndex}"

    /**
     * True only when every displayed field equals the decoded ride; the three cost fields must be
     * null when cost was not configured, and equal the ride's values when it was.
     */
    private fun exact(row: FinancialPeriodDetail, r: Receipt): Boolean =
        row.offerId == id(r.raw) &&
            row.completedAt == r.ride.completedAt && row.acceptedAt == r.ride.acceptedAt &&
            row.fare == r.ride.fare && row.km == r.ride.totalKm && row.minutes == r.ride.totalMin &&
            row.perKm == r.ride.perKm && row.perHour == r.ride.perHour && row.perMinute == r.ride.perMin &&
            row.costPerKmRecorded == r.ride.costPerKmUsed.takeIf { r.ride.costConfigured } &&
            row.recordedCost == r.ride.estimatedCost.takeIf { r.ride.costConfigured } &&
            row.recordedNet == r.ride.estimatedBalance.takeIf { r.ride.costConfigured }

    /**
     * Branches are checked in order and the first match wins, so a private row that also has a
     * source conflict reports "source_conflict". A fare that is null or does not convert to
     * positive cents ends as "data_error".
     */
    fun eligibility(row: UnifiedWalletRowR342): String = when {
        row.identity != row.detail.identity || row.sourceConflict || row.detail.conflictingChoice -> "source_conflict"
        row.receiptUnavailable -> "data_error"
        row.identity.startsWith("private:") || row.detail.packageName == "drivemax.private" -> "private_trip"
        // Receipts with an attached refund or adjustment stay read-only.
        row.detail.adjustmentKind != null || row.detail.refundedAmount > 0.0 || (row.detail.netReceivedAmount != null && row.detail.netReceivedAmount != row.detail.fare) -> "refund_attached"
        !row.receivedConfirmed || !row.detail.completed || row.detail.source != FinancialRecordSource.FINANCIAL_RECORD -> "not_received"
        row.receivedAmount != row.detail.fare || row.receivedAt != row.detail.completedAt -> "source_conflict"
        row.detail.fare?.let { PrivateTripPaymentRulesR354.cents(it) }?.let { it > 0L } != true -> "data_error"
        else -> "editable"
    }

    /**
     * The owner must pass the UUID check. Exactly one decoded receipt must carry the row's
     * identity and match its displayed fields, or the result is "stale_receipt". Any thrown check
     * becomes "data_error".
     */
    fun prepare(s: TripAccountingRules.State, row: UnifiedWalletRowR342, owner: String): WalletReceiptEditPreparationR361 {
        val eligible = eligibility(row)
        if (eligible != "editable") return WalletReceiptEditPreparationR361(eligible)
        return runCatching {
            require(WalletRefundRulesR359.uuid(owner))
            val c = context(s)
            val matches = c.receipts.filter { identity(c, it) == row.identity }
            // The return inside runCatching leaves prepare directly, so this code is not replaced
            // by "data_error".
            if (matches.size != 1) return WalletReceiptEditPreparationR361("stale_receipt")
            val current = row.detail
            if (!exact(current, matches.single())) return WalletReceiptEditPreparationR361("stale_receipt")
            val aliases = aliases(c, matches.single())
            // A decision id shown on the row must be one of the receipt's aliases; a null id is
            // accepted.
            require(current.decisionId == null || current.decisionId in aliases)
            require(current.completedAt != null && current.completedAt > 0L)
            // The target keeps the state it was prepared from, so plan can rerun prepare on it and
            // compare the results field by field.
            WalletReceiptEditPreparationR361("prepared", WalletReceiptEditTargetR361(owner, row.identity, matches.single().ride, current, row, s, matches.single().index, matches.single().decodedIndex, hash(matches.single().raw), aliases))
        }.getOrElse { WalletReceiptEditPreparationR361("data_error") }
    }

    /**
     * Returns a rejection code with null, or "valid" with the corrected ride. Checks run in this
     * order: amount, date, metrics, cost snapshot.
     */
    private fun changedReceipt(old: TripResult, input: WalletReceiptEditInputR361, now: Long): Pair<String, TripResult?> {
        // A null conversion means the amount could not be expressed in cents; the user text asks
        // for at most two decimal places.
        val received = PrivateTripPaymentRulesR354.cents(input.receivedAmount) ?: return "invalid_amount" to null
        if (received <= 0L) return "invalid_amount" to null
        val accepted = old.acceptedAt
        // The receipt time may run up to one minute ahead of the device clock.
        when {
            // With now = 1_000_000, a completion time of 1_060_000 passes and 1_060_001 is
            // rejected.
            input.completedAt <= 0L || now <= 0L || input.completedAt - now > 60_000L -> return "invalid_date" to null
            accepted != null && input.completedAt < accepted -> return "invalid_date" to null
        }
        if (!input.km.isFinite() || input.km <= 0.0 || !input.minutes.isFinite() || input.minutes <= 0.0) return "invalid_metrics" to null
        // A negative or non-finite stored cost per km counts as missing; it matters only when cost
        // was configured.
        val snapshot = old.costPerKmUsed?.takeIf { it.isFinite() && it >= 0.0 }
        if (old.costConfigured && snapshot == null) return "missing_cost_snapshot" to null
        // Recomputes the rates from the received amount, new km and minutes, with zeros in the
        // other slots, and the receipt's own cost per km rather than current settings.
        val recalculated = TripCalculator.evaluate(
            TripInput(input.receivedAmount, 0.0, input.km, 0.0, input.minutes),
            DriverCriteria(0.0, 0.0, snapshot ?: 0.0, old.costConfigured)
        ) ?: return "invalid_metrics" to null
        val distanceChanged = input.km != old.totalKm
        // The recorded cost is kept unless the distance changed. Balance is received minus cost,
        // e.g. 50.0 received with a kept cost of 8.0 gives 42.0.
        val preserved = if (!old.costConfigured) 0.0 else if (distanceChanged) recalculated.estimatedCost else old.estimatedCost
        val balance = if (old.costConfigured) input.receivedAmount - preserved else 0.0
        if (!preserved.isFinite() || preserved < 0.0 || !balance.isFinite()) return "invalid_metrics" to null
        // Grade, acceptance time and offer id always come from the old receipt.
        return "valid" to recalculated.copy(
            estimatedCost = preserved,
            estimatedBalance = balance,
            grade = old.grade,
            completedAt = input.completedAt,
            acceptedAt = accepted,
            offerId = old.offerId
        )
    }

    /**
     * The four input values are joined with a unit separator before fingerprinting, so the same
     * input always yields the same digest.
     */
    private fun inputHash(input: WalletReceiptEditInputR361): String =
        DecisionHistoryRules.fingerprint(listOf(input.receivedAmount, input.completedAt, input.km, input.minutes).joinToString("\u001f"))

    fun plan(s: TripAccountingRules.State, target: WalletReceiptEditTargetR361, input: WalletReceiptEditInputR361, requestId: String, now: Long): WalletReceiptEditPlanR361 = runCatching {
        if (!WalletRefundRulesR359.uuid(requestId)) return WalletReceiptEditPlanR361("invalid_request")
        // Rerunning prepare on the stored expected state and shown row catches any field that no
        // longer matches.
        val current = prepare(target.expected, target.shown, target.owner).target
            ?: return WalletReceiptEditPlanR361("stale_receipt")
        // The prepared fields must equal a fresh prepare against the same expected state.
        if (target != current) return WalletReceiptEditPlanR361("stale_receipt")
        // Input is validated before the live state is read, so an invalid amount is reported even
        // when the receipt is also stale.
        val (code, result) = changedReceipt(target.receipt, input, now)
        result ?: return WalletReceiptEditPlanR361(code)
        val c = context(s)
        val matches = c.receipts.filter { identity(c, it) == target.identity }
        if (matches.size != 1) return WalletReceiptEditPlanR361("stale_receipt")
        val r = matches.single()
        // Position and alias set must equal the prepared snapshot.
        if (r.index != target.rawIndex || r.decodedIndex != target.decodedIndex || aliases(c, r) != target.aliases) return WalletReceiptEditPlanR361("stale_receipt")
        val digest = inputHash(input)
        // A request id already stored on a different row means it was used for another receipt.
        if (c.receipts.any { it.index != r.index && it.raw.optString(REQUEST) == requestId }) return WalletReceiptEditPlanR361("request_conflict")
        // The new row starts as a copy of the row from the expected state; only the listed fields
        // are overwritten, so every other key on the row is kept.
        val updated = JSONObject(JSONArray(target.expected.history).getJSONObject(target.rawIndex).toString())
        val encoded = TripAccountingRules.encode(result)
        listOf("fare", "km", "min", "completedAt", "perKm").forEach { updated.put(it, encoded.get(it)) }
        updated.put("perHour", encoded.get("perHour")).put("perMin", encoded.get("perMin"))
        // Cost and balance are written back only when cost was configured, matching exact, which
        // expects them absent otherwise.
        if (target.receipt.costConfigured) {
            listOf("cost", "balance").forEach { updated.put(it, encoded.get(it)) }
        }
        updated.put(REQUEST, requestId).put(INPUT, digest)
        // For a retry carrying the same request id, a different input digest is a conflict. An
        // identical stored row means the correction already landed. Anything else is stale.
        if (r.raw.optString(REQUEST) == requestId) return WalletReceiptEditPlanR361(if (r.raw.optString(INPUT) != digest) "request_conflict" else if (hash(r.raw) == hash(updated)) "already_saved" else "stale_receipt")
        // The live state must equal the prepared state and the row's fingerprint must still match;
        // only then is writing into the live array allowed.
        if (s != target.expected || hash(r.raw) != target.rawFingerprint) return WalletReceiptEditPlanR361("stale_receipt")
        // Compares the whole corrected ride with the prepared one; equal values mean nothing would
        // change.
        if (result == target.receipt) return WalletReceiptEditPlanR361("unchanged")
        c.history.put(r.index, updated)
        // Returns the full serialized history with only this element replaced.
        WalletReceiptEditPlanR361("saved", c.history.toString())
    }.getOrElse { WalletReceiptEditPlanR361("data_error") }

    /**
     * Several codes share the same text. Unknown codes fall to the generic read-failure message.
     */
    fun message(code: String, en: Boolean = false): String = when (code) {
        "unchanged" -> if (en) "The details already match the saved receipt. No change was needed." else "Os dados já correspondem ao recebimento salvo. Nenhuma alteração foi necessária."
        "source_conflict" -> if (en) "The sources disagree. Refresh and review the source before editing." else "As fontes apresentam divergência. Atualize e confira a origem antes de alterar."
        "prepared" -> if (en) "You can correct this confirmed local receipt." else "Você pode corrigir este recebimento local confirmado."
        "already_saved" -> if (en) "This correction was already saved. No receipt was duplicated." else "Esta correção já estava salva. Nenhum recebimento foi duplicado."
        "invalid_amount" -> if (en) "Enter an amount greater than zero, with at most two decimal places." else "Informe um valor maior que zero, com até duas casas decimais."
        "persist_unconfirmed" -> if (en) "Saving was not confirmed. Reload the records before trying again." else "O salvamento não foi confirmado. Recarregue os registros antes de tentar novamente."
        "saved" -> if (en) "Receipt corrected." else "Recebimento corrigido."
        "owner_changed" -> if (en) "The account or session changed. Reopen Wallet." else "A conta ou a sessão mudou. Reabra a Carteira."
        "request_conflict" -> if (en) "This correction request conflicts with an earlier attempt. Reopen it." else "Esta solicitação de correção conflita com uma tentativa anterior. Abra-a novamente."
        "invalid_date" -> if (en) "Use a valid receipt date, after acceptance and no later than now." else "Use uma data de recebimento válida, posterior ao aceite e até o horário atual."
        "refund_attached" -> if (en) "A return is linked to this history. Review its receipts; the original cannot be edited." else "Há estorno vinculado neste histórico. Confira os recebimentos; o registro original deve ser preservado."
        "private_trip" -> if (en) "Open this trip's Receipts to correct its advance or final receipt." else "Abra Recebimentos desta viagem para corrigir o adiantamento ou o recebimento final."
        "missing_cost_snapshot" -> if (en) "The original cost basis is missing. Review the source instead of using today's cost." else "Falta a base de custo original. Confira a origem; o custo atual não será usado."
        "editable" -> if (en) "You can correct this confirmed local receipt." else "Você pode corrigir este recebimento local confirmado."
        "not_received" -> if (en) "Confirm an actual receipt before editing. An offer is not money received." else "Confirme o recebimento antes de alterar. Uma oferta não é dinheiro recebido."
        "stale_receipt" -> if (en) "The receipt changed. Close this correction and reopen it." else "O recebimento mudou. Feche esta correção e abra-a novamente."
        "persist_failed" -> if (en) "Saving was not confirmed. Reload the records before trying again." else "O salvamento não foi confirmado. Recarregue os registros antes de tentar novamente."
        "invalid_metrics" -> if (en) "Enter distance and minutes greater than zero." else "Informe quilometragem e minutos maiores que zero."
        "invalid_request" -> if (en) "This correction request conflicts with an earlier attempt. Reopen it." else "Esta solicitação de correção conflita com uma tentativa anterior. Abra-a novamente."
        else -> if (en) "Unable to safely read this receipt. The stored records were preserved." else "Não foi possível conferir este recebimento com segurança. Os registros foram preservados."
    }
}
