package br.com.calvizo.app

/** Opt-in criteria layer for refined rules. */
data class RefinedCriteria(
    val enabled: Boolean = false,
    val perKm: Boolean = true,
    val perHour: Boolean = true,
    val rating: Boolean = false,
    val kmLow: Double = 1.44,
    val kmGood: Double = 1.8,
    val hourLow: Double = 40.0,
    val hourGood: Double = 50.0,
    val ratingLow: Double = 4.6,
    val ratingGood: Double = 4.9,
    /** Minimum reference values. Zero leaves each rule off unless it is explicitly enabled. */
    val minFare: Double = 0.0,
    val minNet: Double = 0.0,
    val minMargin: Double = 0.0,
    /** Maximum values keyed by pickupKm, rideKm, totalKm, pickupMinutes, rideMinutes and totalMinutes. */
    val limits: Map<String, Double> = emptyMap(),
    val avoidGrade: Boolean = false,
    /** Optional criteria explicitly switched on or off. When absent, the populated fields decide. */
    val optionalEnabled: Map<String, Boolean> = emptyMap()
) {
    /**
     * perKm and perHour always count as enabled. Other ids outside optionalIds are off. An
     * explicit optionalEnabled entry wins; otherwise the rating flag, a positive minimum or a
     * present limit turns the criterion on.
     */
    fun criterionEnabled(id: String): Boolean =
        when {
            id == "perKm" || id == "perHour" -> true
            id !in optionalIds -> false
            else -> optionalEnabled[id] ?: when (id) {
                "rating" -> rating; "minFare" -> minFare > 0.0; "minNet" -> minNet > 0.0
                "minMargin" -> minMargin > 0.0; else -> limits.containsKey(id)
            }
        }

    internal fun thresholdsValid(): Boolean {
        val amounts = listOf(kmLow, kmGood, hourLow, hourGood, ratingLow, ratingGood, minFare, minNet, minMargin)
        // Amounts must be finite and non-negative, each low must not exceed its good, ratingGood
        // caps at 5 and minMargin at 100.
        return amounts.all { it.isFinite() && it >= 0.0 } && kmLow <= kmGood && hourLow <= hourGood &&
            ratingLow <= ratingGood && ratingGood <= 5.0 && minMargin <= 100.0 &&
            limits.values.all { it.isFinite() && it >= 0.0 }
    }

    /** Every enabled limit needs a value. Inactive leftovers are not enforced. */
    fun valid(): Boolean =
        thresholdsValid() && limitIds.all { id -> !criterionEnabled(id) || id in limits }

    companion object {
        /**
         * Order matters: the first four ids are not limits, so limitIds drops them.
         */
        val optionalIds = listOf("rating", "minFare", "minNet", "minMargin", "pickupKm", "rideKm", "totalKm", "pickupMinutes", "rideMinutes", "totalMinutes")
        val limitIds = optionalIds.drop(4)
    }
}
