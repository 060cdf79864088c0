/*
 * Converts a private trip quote to and from a string form driven by a four-stage workflow, and
 * keeps the workflow state as versioned JSON inside the quote's own fields map under KEY. fields()
 * builds the form from a quote and lays saved edits over legacy values. validation() checks the
 * form, with more checks at each higher stage. quote() validates the form again, derives
 * kilometres, minutes and amounts, and returns the next revision. Money values use BigDecimal and
 * are rounded to two decimals.
 */
package br.com.calvizo.app

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONException
import org.json.JSONObject

internal object PrivateTripFlowMappingR354 {
    const val KEY = "workflowR354"
    /**
     * The only keys fields() accepts from saved JSON and quote() persists; service and customer
     * are left out of both and come from the quote's title and customer.
     */
    val editable = setOf("service", "customer", "totalKm", "duration", "rate", "extras", "agreed", "advancePercent", "advanceAmount", "passengerKm", "pickupKm", "returnKm", "date", "time", "finalAmount")

    fun number(value: String?): Double? = value?.let(PrivateTripRules::number)

    /**
     * For example, 2.50 becomes "2.5" and 1.0E3 becomes "1000", without exponent notation.
     */
    fun canonical(value: Double): String = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()

    fun money(value: Double): Double = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toDouble()

    // Workflow state stored as JSON under KEY; unparsable content yields null.
    private fun metadata(q: PrivateTripQuote?): JSONObject? = q?.fields?.get(KEY)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * True even when the stored text does not parse, unlike metadata().
     */
    fun hasMetadata(q: PrivateTripQuote?): Boolean = q?.fields?.containsKey(KEY) == true

    /**
     * A saved step is clamped to 0..3. Without readable metadata, a scheduled quote opens at stage
     * 3 and any other at stage 0.
     */
    fun initialStage(q: PrivateTripQuote?): Int = metadata(q)?.optInt("step", 0)?.coerceIn(0, 3) ?: if (q?.scheduledAt == null) 0 else 3

    /**
     * Without metadata the confirmed flag decides; a missing quote shows home.
     */
    fun initialShowHome(q: PrivateTripQuote?): Boolean = metadata(q)?.optBoolean("home", true) ?: q?.confirmed ?: true

    fun fields(q: PrivateTripQuote?, zone: ZoneId): Map<String, String> {
        if (q == null) return mapOf("advancePercent" to "30")
        val flow = metadata(q)
        // Stored but unreadable workflow JSON fails loudly instead of silently dropping saved
        // edits; a missing "v" makes getInt throw.
        check(!q.fields.containsKey(KEY) || flow != null) { "Invalid trip workflow" }
        flow?.let { check(it.getInt("v") == 1) { "Unsupported trip workflow" } }
        val old = q.fields
        // Legacy tolls and extras are summed, e.g. "5" and "2.5" give "7.5", or blank when neither
        // parses; 90 planned minutes give duration "1.5".
        val result = linkedMapOf("service" to q.title, "customer" to q.customer, "totalKm" to canonical(q.plannedKm),
            "duration" to canonical(q.plannedMinutes / 60.0), "rate" to old["rate"].orEmpty(),
            "extras" to listOfNotNull(number(old["tolls"]), number(old["extras"])).takeIf(List<Double>::isNotEmpty)?.sum()?.let(::canonical).orEmpty(),
            "agreed" to canonical(q.plannedAmount), "advancePercent" to "30",
            "passengerKm" to old["ride"].orEmpty(), "pickupKm" to old["pickup"].orEmpty(), "returnKm" to old["returnDistance"].orEmpty())
        // The schedule is shown in the given zone with seconds dropped, e.g. "08:30".
        q.scheduledAt?.let { Instant.ofEpochMilli(it).atZone(zone).let { d ->
            result["date"] = d.toLocalDate().toString(); result["time"] = d.toLocalTime().withSecond(0).withNano(0).toString()
        }}
        flow?.getJSONObject("f")?.let { json -> json.keys().forEach {
            // Saved values override the derived ones; an unknown key, service or customer fails
            // the check.
            check(it in editable && it !in setOf("service", "customer")); result[it] = json.getString(it)
        }}
        return result
    }

    fun forecast(fields: Map<String, String>, original: PrivateTripQuote?): Double? {
        // A price from the charge rules with zero tolls always wins. Otherwise a stored amount is
        // reused only when rate is blank and km and duration still match, with duration compared
        // in minutes, so 1.5 h matches 90.
        PrivateTripChargeRules.calculate(fields["totalKm"].orEmpty(), fields["rate"].orEmpty(), "0", fields["extras"].orEmpty(), "")?.suggested?.let { return it }
        val unchangedBasis = original != null && number(fields["totalKm"]) == original.plannedKm &&
            number(fields["duration"])?.let { kotlin.math.abs(it * 60.0 - original.plannedMinutes) < 0.000001 } == true
        // A legacy quote with no workflow JSON falls back to its planned amount.
        if (original != null && !hasMetadata(original) && fields["rate"].isNullOrBlank() && unchangedBasis) return original.plannedAmount
        val saved = metadata(original)?.let { if (it.isNull("quoted")) null else it.getDouble("quoted") }
        // A null result makes validation flag the rate field.
        return saved?.takeIf { it.isFinite() && it >= 0.0 && fields["rate"].isNullOrBlank() && unchangedBasis }
    }

    /**
     * The amount must stay positive after rounding to cents, so 0.004 becomes 0.00 and is
     * rejected.
     */
    fun approved(fields: Map<String, String>): Double? = number(fields["agreed"])?.takeIf { it > 0.0 }?.let(::money)?.takeIf { it > 0.0 && PrivateTripPaymentRulesR354.cents(it) != null }

    fun percent(fields: Map<String, String>): Double? = number(fields["advancePercent"])?.takeIf { it in 0.0..100.0 }

    fun requested(fields: Map<String, String>): Double? {
        val quote = approved(fields) ?: return null
        val percent = percent(fields) ?: return null
        // Rounds up to the cent: 333.33 at 30% is 99.999, which becomes 100.00.
        return BigDecimal.valueOf(quote).multiply(BigDecimal.valueOf(percent)).divide(BigDecimal(100), 2, RoundingMode.CEILING).toDouble()
    }

    /**
     * Returns field-to-message errors, empty when valid; each stage adds to the checks of the
     * stages below it.
     */
    fun validation(stage: Int, fields: Map<String, String>, original: PrivateTripQuote?, zone: ZoneId): Map<String, String> {
        val result = linkedMapOf<String, String>()
        if (fields["service"].isNullOrBlank()) result["service"] = "Informe a viagem."
        if (fields["customer"].isNullOrBlank()) result["customer"] = "Informe o cliente."
        // A missing or unparsable value counts as 0 and is rejected.
        if (!((number(fields["totalKm"]) ?: 0.0) > 0.0)) result["totalKm"] = "Informe um percurso positivo."
        if (!((number(fields["duration"]) ?: 0.0) > 0.0)) result["duration"] = "Informe a duração prevista."
        if (forecast(fields, original) == null) result["rate"] = "Confira o preço por km e os adicionais."
        if (!fields["extras"].isNullOrBlank() && number(fields["extras"]) == null) result["extras"] = "Informe um valor válido."
        if (stage >= 1) {
            if (approved(fields) == null) result["agreed"] = "Informe o total aprovado."
            if (percent(fields) == null) result["advancePercent"] = "Use de 0% a 100%."
        }
        if (stage >= 2) {
            // At stage 2 each leg must parse, passenger km must be positive, and the legs must add
            // up to totalKm within 1e-6, e.g. 40+5+5 for 50. A mismatch is reported on totalKm.
            val values = listOf("passengerKm", "pickupKm", "returnKm").associateWith(fields::get).mapValues { number(it.value) }
            values.forEach { (key, value) -> if (value == null) result[key] = "Informe os quilômetros; use zero quando não houver." }
            if (values.values.all { it != null }) {
                if (values.getValue("passengerKm")!! <= 0.0) result["passengerKm"] = "Informe o percurso com passageiro."
                if (kotlin.math.abs(values.values.sumOf { it!! } - (number(fields["totalKm"]) ?: 0.0)) > 0.000001) result["totalKm"] = "A composição deve corresponder ao percurso total."
            }
        }
        if (stage >= 3 && scheduledAt(fields, zone) == null) result["date"] = "Confira a data e o horário."
        return result
    }

    /**
     * A missing key or unparsable text gives null, and so does a time at or before the epoch.
     */
    fun scheduledAt(fields: Map<String, String>, zone: ZoneId): Long? = runCatching { LocalDate.parse(fields.getValue("date")).atTime(LocalTime.parse(fields.getValue("time"))).atZone(zone).toInstant().toEpochMilli() }.getOrNull()?.takeIf { it > 0 }

    fun unconfirmSchedule(before: PrivateTripQuote): PrivateTripQuote {
        require(PrivateTripAgendaRules.valid(before) && !before.deleted && before.confirmed)
        // The revision goes up so the change counts as a new version.
        return before.copy(revision = before.revision + 1, confirmed = false)
    }

    @Throws(JSONException::class)
    fun quote(id: String, before: PrivateTripQuote?, fields: Map<String, String>, step: Int, showHome: Boolean, schedule: Boolean, criteria: DriverCriteria, basis: PrivateTripCostBasis?, now: Long, zone: ZoneId): PrivateTripQuote {
        // Scheduling validates at stage 3; otherwise at stage 1 or 0, so the stage-2 leg checks
        // are not enforced here.
        require(validation(if (schedule) 3 else if (step >= 2) 1 else 0, fields, before, zone).isEmpty())
        val km = checkNotNull(number(fields["totalKm"])); val minutes = checkNotNull(number(fields["duration"])) * 60.0
        val quoted = checkNotNull(forecast(fields, before)); val agreed = approved(fields)
        // "v" 1 matches the version check in fields().
        val flow = JSONObject().put("v", 1).put("step", step).put("home", showHome).put("quoted", quoted)
            .put("f", JSONObject(fields.filterKeys { it in editable && it !in setOf("service", "customer") })).toString()
        check(flow.length <= 1000)
        // A valid cost basis gives cost per km and fixed cost per worked hour; otherwise
        // configured criteria give only a per-km cost. New quotes only: existing quotes keep their
        // stored costs.
        val snapshot = basis?.takeIf { it.isValid }?.let { it.variablePerKm to (it.fixedPerMonth / it.workedHoursPerMonth) }
            ?: criteria.costPerKm!!.let { if (!criteria.costConfigured) null to null else it to null }
        // New quotes get legacy-shaped fields with tolls "0". The map on the right of + wins, so
        // KEY, service and customer always overwrite.
        val historical = before?.fields ?: mapOf("service" to fields["service"].orEmpty(), "customer" to fields["customer"].orEmpty(),
            "km" to fields["totalKm"].orEmpty(), "minutes" to canonical(minutes), "rate" to fields["rate"].orEmpty(),
            "tolls" to "0", "extras" to fields["extras"].orEmpty(), "override" to fields["agreed"].orEmpty())
        // A new quote starts at revision 0. The amount is the approved one, else the previous
        // planned amount, else the forecast. Schedule and confirmation change only when
        // scheduling.
        return PrivateTripQuote(id, (before?.revision ?: -1) + 1, before?.mode ?: "km", before?.createdAt ?: now,
            historical + mapOf(KEY to flow, "service" to fields["service"].orEmpty().trim(), "customer" to fields["customer"].orEmpty().trim()),
            fields["service"].orEmpty().trim(), fields["customer"].orEmpty().trim(), km, minutes,
            agreed ?: before?.plannedAmount ?: quoted, if (schedule) scheduledAt(fields, zone) else before?.scheduledAt,
            if (schedule) showHome else before?.confirmed == true, false,
            if (before != null) before.costPerKm else snapshot.first, if (before != null) before.costPerHour else snapshot.second)
            .also { require(PrivateTripAgendaRules.valid(it)) }
    }
}
