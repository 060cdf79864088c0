/*
 * Checks, fingerprints, stores and applies facts that a user confirmed about report services.
 * `eligibility` decides whether an original service may be checked, and `validateInput` checks
 * what the user entered. `decode` and `encode` turn facts into an owner-bound JSON document and
 * back, and both refuse any row that fails `validFact` or repeats a service or operation id.
 * `apply` lays eligible facts over the original services and counts the rest as stale. `message`
 * turns the result codes from these checks into Portuguese text, or English when asked.
 */
package br.com.calvizo.app

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object ReportFactsR363 {
    /**
     * `encode` writes this number and `decode` requires it, so a document with any other schema is
     * refused.
     */
    const val SCHEMA = 1

    /**
     * True only if parsing and printing again gives back the exact same string, so uppercase or
     * otherwise non-canonical UUID text is refused, and so are parse failures.
     */
    fun uuid(value: String): Boolean = runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

    /**
     * The whole id must be 7 to 500 characters long. The "offer:" form needs a non-blank suffix
     * that is not the text "null", and "private-trip:" needs a canonical UUID. For example,
     * "offer:x" (7 chars) passes and "offer:" (6) fails.
     */
    fun stableServiceId(value: String): Boolean =
        value.length in 7..500 && (value.startsWith("offer:") && value.removePrefix("offer:").isNotBlank() && value.removePrefix("offer:") != "null" ||
            value.startsWith("private-trip:") && uuid(value.removePrefix("private-trip:")))

    /**
     * Because of the length prefixes, ("a","bc") and ("ab","c") hash differently, and so do a null
     * field and an empty one: null adds only the prefix -1, while "" adds prefix 0.
     */
    fun fingerprint(vararg fields: String?): String {
        val digest = MessageDigest.getInstance("SHA-256")
        fields.forEach { field ->
            // Each field is length-prefixed so boundaries stay unambiguous; null is marked with -1.
            val bytes = field?.toByteArray(Charsets.UTF_8)
            digest.update(ByteBuffer.allocate(4).putInt(bytes?.size ?: -1).array())
            if (bytes != null) digest.update(bytes)
        }
        // Each signed byte prints as two lowercase hex digits (a negative byte such as -1 prints
        // "ff"), so the result is always 64 characters that `validFingerprint` accepts.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun validFingerprint(value: String?) = value?.matches(Regex("[0-9a-f]{64}")) == true

    /**
     * The checks run in order and the first failure decides the code. "not_original" means
     * `factsConfirmedAt` is already set, which `apply` does when it merges a fact.
     */
    fun eligibility(original: ReportServiceR363) = when {
        !original.confirmed -> "not_confirmed"
        !stableServiceId(original.id) -> "unstable_source"
        !validFingerprint(original.sourceFingerprint) -> "missing_fingerprint"
        original.factsConfirmedAt != null -> "not_original"
        else -> "editable"
    }

    /**
     * Returns the code of the first rule broken, or "valid". The service time must lie in (0,
     * now]. The fee cap applies only to GROSS: a fee of 1200 on 1000 is "invalid_fee" when GROSS
     * and allowed when NET. A cost, when present, must be flagged as estimated.
     */
    fun validateInput(input: ReportFactInputR363, now: Long) = when {
        !input.confirmed -> "confirmation_required"
        now <= 0L || input.actualServiceAt <= 0L || input.actualServiceAt > now -> "invalid_service_date"
        input.serviceAmountCents < 0L -> "invalid_amount"
        input.base !in setOf(ReportMoneyBaseR363.GROSS, ReportMoneyBaseR363.NET) -> "invalid_base"
        input.feeCents != null && (input.feeCents < 0L || input.base == ReportMoneyBaseR363.GROSS && input.feeCents > input.serviceAmountCents) -> "invalid_fee"
        input.costCents != null && (input.costCents < 0L || !input.costEstimated) -> "invalid_cost"
        else -> "valid"
    }

    /**
     * Runs a stored fact back through `validateInput`, using its `confirmedAt` as "now". A stored
     * `actualServiceAt` must therefore not be later than the confirmation, and the confirmation
     * flag is forced true.
     */
    private fun validFact(f: ReportFactR363) =
        stableServiceId(f.serviceId) &&
            validFingerprint(f.sourceFingerprint) &&
            uuid(f.operationId) &&
            f.confirmedAt > 0 &&
            validateInput(
                ReportFactInputR363(f.actualServiceAt, f.serviceAmountCents, f.base, f.feeCents, f.costCents, f.costEstimated, true),
                f.confirmedAt
            ) == "valid"

    /**
     * Compares the fingerprint and every input field, but not `operationId` or `confirmedAt`, so a
     * new confirmation with the same values counts as the same input.
     */
    fun sameInput(f: ReportFactR363, input: ReportFactInputR363, fingerprint: String) =
        f.sourceFingerprint == fingerprint &&
            f.actualServiceAt == input.actualServiceAt &&
            f.serviceAmountCents == input.serviceAmountCents &&
            f.base == input.base &&
            f.feeCents == input.feeCents &&
            f.costCents == input.costCents &&
            f.costEstimated == input.costEstimated

    /**
     * Accepts only integral JSON numbers. A double such as 1.0 or a numeric string throws
     * `IllegalArgumentException`, the same exception that `require` throws.
     */
    private fun JSONObject.number(key: String) = get(key).let { if (it is Long || it is Int) (it as Number).toLong() else throw IllegalArgumentException("Failed requirement.") }
    /**
     * A missing key and an explicit JSON null both give null.
     */
    private fun JSONObject.nullableNumber(key: String) = if (has(key) && !isNull(key)) number(key) else null

    /**
     * The owner is checked even when `raw` is null. Any malformed input throws (from `org.json`,
     * `require` or `valueOf`) instead of returning partial rows, and a document stored for another
     * owner is refused.
     */
    fun decode(raw: String?, owner: String): List<ReportFactR363> {
        require(uuid(owner))
        if (raw == null) return emptyList()
        require(raw.length <= 8_000_000)
        val root = JSONObject(raw)
        require(root.number("schema") == SCHEMA.toLong() && root.getString("owner") == owner)
        val array = root.getJSONArray("facts")
        require(array.length() <= 10_000)
        val rows = (0 until array.length()).map { index ->
            val o = array.getJSONObject(index)
            ReportFactR363(
                serviceId = o.getString("serviceId"),
                sourceFingerprint = o.getString("sourceFingerprint"),
                actualServiceAt = o.number("actualServiceAt"),
                serviceAmountCents = o.number("serviceAmountCents"),
                base = ReportMoneyBaseR363.valueOf(o.getString("base")),
                feeCents = o.nullableNumber("feeCents"),
                costCents = o.nullableNumber("costCents"),
                costEstimated = o.get("costEstimated").let { value -> if (value is Boolean) value else throw IllegalArgumentException("Failed requirement.") },
                confirmedAt = o.number("confirmedAt"),
                operationId = o.getString("operationId")
            )
        }
        // One bad row or one repeated serviceId or operationId rejects the whole document.
        require(rows.all(::validFact) && rows.map { it.serviceId }.distinct().size == rows.size && rows.map { it.operationId }.distinct().size == rows.size)
        return rows
    }

    fun encode(owner: String, rows: List<ReportFactR363>): String {
        // Enforces the same limits `decode` checks, so any string returned here can be decoded
        // again for the same owner.
        require(uuid(owner) && rows.size <= 10_000 && rows.all(::validFact) && rows.map { it.serviceId }.distinct().size == rows.size && rows.map { it.operationId }.distinct().size == rows.size)
        val array = JSONArray()
        // Sorting by `serviceId` makes the output the same for the same rows in any order.
        rows.sortedBy { it.serviceId }.forEach { r ->
            array.put(JSONObject()
                .put("serviceId", r.serviceId)
                .put("sourceFingerprint", r.sourceFingerprint)
                .put("actualServiceAt", r.actualServiceAt)
                .put("serviceAmountCents", r.serviceAmountCents)
                .put("base", r.base.name)
                .put("feeCents", r.feeCents ?: JSONObject.NULL)
                .put("costCents", r.costCents ?: JSONObject.NULL)
                .put("costEstimated", r.costEstimated)
                .put("confirmedAt", r.confirmedAt)
                .put("operationId", r.operationId))
        }
        // The size limit can only be checked once the text is built, so an oversized result throws
        // and nothing is returned.
        return JSONObject().put("schema", SCHEMA).put("owner", owner).put("facts", array).toString().also { require(it.length <= 8_000_000) }
    }

    fun apply(originals: List<ReportServiceR363>, facts: List<ReportFactR363>, now: Long): ReportFactApplicationR363 {
        // Unlike `decode`, this checks only that service ids are unique, not operation ids.
        require(facts.all(::validFact) && facts.map { it.serviceId }.distinct().size == facts.size)
        // A fact applies only when its id maps to exactly one distinct, still editable original with the same fingerprint.
        val eligible = facts.filter { fact ->
            val original = originals.filter { it.id == fact.serviceId }.distinct()
            // A fact confirmed or served after `now` is also skipped.
            original.size == 1 && eligibility(original.single()) == "editable" && original.single().sourceFingerprint == fact.sourceFingerprint &&
                fact.confirmedAt <= now && fact.actualServiceAt <= now
        }.associateBy { it.serviceId }
        // Keeps the order of the originals, and an original with no eligible fact passes through
        // as the same object.
        val merged = originals.map { original ->
            val fact = eligible[original.id] ?: return@map original
            original.copy(
                serviceAt = fact.actualServiceAt,
                amountCents = fact.serviceAmountCents,
                base = fact.base,
                feeCents = fact.feeCents,
                grossCents = if (fact.base == ReportMoneyBaseR363.GROSS) fact.serviceAmountCents else null,
                operatingCostCents = fact.costCents ?: original.operatingCostCents,
                costIsEstimate = if (fact.costCents == null) original.costIsEstimate else fact.costEstimated,
                factsConfirmedAt = fact.confirmedAt,
                source = "${original.source}; report_facts_r363:user_confirmed"
            )
        }
        // Counts every fact that was not applied, because `eligible` holds at most one fact per id
        // and the ids are unique.
        val stale = facts.size - eligible.size
        // The warning is in Portuguese only, whatever language `message` would use.
        return ReportFactApplicationR363(merged, stale, if (stale > 0) listOf("Há conferências desatualizadas ou sem origem atual; foram ignoradas. Confira novamente os serviços.") else emptyList())
    }

    /**
     * Portuguese is the default. Several codes share one text, and any unknown code gets a generic
     * "reload and try again" text.
     */
    fun message(code: String, en: Boolean = false) = if (en) when (code) {
        "already_saved", "unchanged" -> "This confirmation is already saved."
        "unstable_source", "not_confirmed", "missing_fingerprint", "not_original" -> "Only confirmed services with a stable source can be checked."
        "invalid_fee" -> "Check the recorded fee. A gross fee cannot exceed the service amount."
        "invalid_amount" -> "Enter a nonnegative service amount."
        "persist_unconfirmed" -> "Saving was not confirmed. Reload before continuing."
        "saved" -> "Report facts saved. Original receipts were preserved."
        "confirmation_required" -> "Confirm that you checked the service data."
        "owner_changed" -> "The account or session changed. Reopen the reports."
        "stale_facts", "stale_source" -> "The source or confirmation changed. Reload before saving."
        "invalid_base" -> "Choose gross or net."
        "invalid_cost" -> "Check the optional estimated cost."
        "invalid_service_date" -> "Enter the actual service date and time, up to now."
        "persist_failed" -> "Saving was not confirmed. Reload before continuing."
        else -> "The service facts could not be saved. Reload and try again."
    } else when (code) {
        "already_saved", "unchanged" -> "Esta conferência já está salva."
        "unstable_source", "not_confirmed", "missing_fingerprint", "not_original" -> "Somente serviços confirmados com origem estável podem ser conferidos."
        "invalid_fee" -> "Confira a taxa informada. No bruto, ela não pode superar o serviço."
        "invalid_amount" -> "Informe um valor do serviço igual ou maior que zero."
        "persist_unconfirmed" -> "O salvamento não foi confirmado. Recarregue antes de continuar."
        "saved" -> "Conferência salva. Os recebimentos originais foram preservados."
        "confirmation_required" -> "Confirme que você conferiu os dados do serviço."
        "owner_changed" -> "A conta ou sessão mudou. Reabra os relatórios."
        "stale_facts", "stale_source" -> "A origem ou a conferência mudou. Recarregue antes de salvar."
        "invalid_base" -> "Escolha bruto ou líquido."
        "invalid_cost" -> "Confira o custo estimado opcional."
        "invalid_service_date" -> "Informe a data e hora reais do serviço, até o momento atual."
        "persist_failed" -> "O salvamento não foi confirmado. Recarregue antes de continuar."
        else -> "Não foi possível salvar a conferência. Recarregue e tente novamente."
    }
}
