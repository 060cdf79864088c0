/*
 * Stores one cost breakdown draft per owner as a JSON string in SharedPreferences and reads it
 * back. save checks every field against length and character rules and throws on a violation,
 * while load accepts whatever is stored, truncating strings and using defaults for unknown enum
 * names. Both use the same owner-derived key. costBasis and confirmedConsumptionKmPerLiter read
 * CostSourceStore instead of the draft.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object DriverCostBreakdownStore {
    /**
     * save rejects any key not in this set, and load reads exactly these keys, so a field removed
     * here is lost on the next load and a field added here loads as an empty string.
     */
    val fieldKeys = setOf(
        "ipva", "insurance", "licensing", "depreciation", "otherFixed", "share",
        "fuel", "consumption", "preventive", "preventiveKm", "corrective", "tires",
        "tireKm", "repairs", "repairKm", "km", "worked", "driven", "days",
        "rental", "financing", "rentalAnnual", "financingAnnual",
        "financingInterest", "financingFees",
    )

    private fun key(owner: String): String {
        // Throws IllegalArgumentException on a blank owner; load checks for this first, but save
        // does not.
        require(owner.isNotBlank())
        return "driver_cost_breakdown_r103_$owner"
    }

    fun load(prefs: SharedPreferences, owner: String): DriverCostBreakdownDraft {
        if (owner.isBlank()) return DriverCostBreakdownDraft()
        // Any parse or format failure in the stored JSON yields an empty draft instead of an
        // exception.
        return runCatching {
            val root = JSONObject(prefs.getString(key(owner), null) ?: return DriverCostBreakdownDraft())
            val values = root.optJSONObject("values") ?: JSONObject()
            val map = fieldKeys.associateWith { values.optString(it, "").take(24) }
            val ownership = CostVehicleOwnership.entries.find { it.name == root.optString("ownership") }
                ?: CostVehicleOwnership.OWNED
            val array = root.optJSONArray("covered") ?: JSONArray()
            // Iterating the enum rather than the array drops unknown and repeated names, and the
            // resulting set follows enum order.
            val covered = RentalCoveredCost.entries
                .filter { cost -> (0 until array.length()).any { array.optString(it) == cost.name } }
                .toSet()
            val rentalPeriod = VehiclePaymentPeriod.entries
                .find { it.name == root.optString("rentalPeriod") } ?: VehiclePaymentPeriod.MONTHLY
            val financingPeriod = VehiclePaymentPeriod.entries
                .find { it.name == root.optString("financingPeriod") } ?: VehiclePaymentPeriod.MONTHLY
            fun loadSchedule(name: String): List<VehiclePaymentDraftRow> {
                val rows = root.optJSONArray(name) ?: return emptyList()
                // Keeps one row per array slot; a slot that is not an object becomes a row with an
                // empty month and amount.
                return (0 until rows.length()).map { index ->
                    val item = rows.optJSONObject(index)
                    VehiclePaymentDraftRow(
                        item?.optString("month", "")?.take(7).orEmpty(),
                        item?.optString("amount", "")?.take(24).orEmpty(),
                    )
                }
            }
            DriverCostBreakdownDraft(
                map, ownership, covered, rentalPeriod, financingPeriod,
                loadSchedule("rentalSchedule"), loadSchedule("financingSchedule"),
                root.optString("referenceMonth", "").take(7),
                costRepairDescription(root.optString("repairDescription", "")).trim(),
            )
        }.getOrDefault(DriverCostBreakdownDraft())
    }

    fun costBasis(prefs: SharedPreferences, owner: String?): PrivateTripCostBasis? =
        CostSourceStore.calculation(prefs, owner)?.privateTripBasis()

    fun confirmedConsumptionKmPerLiter(prefs: SharedPreferences, owner: String?): Double? =
        CostSourceStore.calculation(prefs, owner)?.consumptionKmPerLiter

    fun save(prefs: SharedPreferences, owner: String, draft: DriverCostBreakdownDraft): Boolean {
        val values = JSONObject()
        draft.values.forEach { (field, value) ->
            require(field in fieldKeys && value.length <= 24 && value.matches(Regex("[0-9.,]*")))
            values.put(field, value)
        }
        require(draft.referenceMonth.length <= 7 && draft.referenceMonth.matches(Regex("[0-9-]*")))
        fun saveSchedule(rows: List<VehiclePaymentDraftRow>): JSONArray {
            // A schedule with more than 120 rows throws, as does any row whose month or amount
            // breaks the same character and length rules as the other fields.
            require(rows.size <= 120)
            return JSONArray(rows.map { row ->
                require(row.month.length <= 7 && row.month.matches(Regex("[0-9-]*")))
                require(row.amount.length <= 24 && row.amount.matches(Regex("[0-9.,]*")))
                JSONObject().put("month", row.month).put("amount", row.amount)
            })
        }
        // The version is written but load never reads it.
        val root = JSONObject()
            .put("version", 3)
            .put("values", values)
            .put("ownership", draft.ownership.name)
            .put("covered", JSONArray(draft.covered.map { it.name }))
            .put("rentalPeriod", draft.rentalPeriod.name)
            .put("financingPeriod", draft.financingPeriod.name)
            .put("rentalSchedule", saveSchedule(draft.rentalSchedule))
            .put("financingSchedule", saveSchedule(draft.financingSchedule))
            .put("referenceMonth", draft.referenceMonth)
            .put("repairDescription", costRepairDescription(draft.repairDescription).trim())
        // A blank owner throws only here, after all validation has passed; the return value is the
        // result of commit.
        return prefs.edit().putString(key(owner), root.toString()).commit()
    }
}
