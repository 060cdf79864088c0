/*
 * Replaces missing or blank cost entries with "0" so each known key has a value. values copies the
 * input map and fills only the listed keys. guided applies this with guidedKeys and also zeroes
 * blank maintenance amounts.
 */
package br.com.calvizo.app

object CostBlankDefaults {
    val guidedKeys = setOf(
        "vehicleValue", "ipvaPercent", "depreciationPercent", "insurance",
        "licensing", "otherFixed", "installment", "interest", "fees", "rental",
        "rentalExtraKmCharge", "tires", "corrective", "fuelPrice", "electricPrice"
    )

    val legacyKeys = setOf(
        "ipva", "insurance", "licensing", "depreciation", "otherFixed",
        "fuel", "preventive", "corrective", "tires", "repairs",
        "rental", "financing", "rentalAnnual", "financingAnnual",
        "financingInterest", "financingFees"
    )

    fun values(
        input: Map<String, String>,
        keys: Set<String>
    ): Map<String, String> = input.toMutableMap().apply {
        // Keys outside the set keep their values; for example {"fees": " "} with guidedKeys yields
        // fees "0" plus "0" for the other 14 keys.
        keys.forEach { key ->
            if (get(key).isNullOrBlank()) put(key, "0")
        }
    }

    fun guided(input: GuidedCostDraft): GuidedCostDraft =
        input.copy(
            values = values(input.values, guidedKeys),
            maintenance = input.maintenance.map { item ->
                if (item.amount.isBlank()) item.copy(amount = "0") else item
            }
        )
}
