package br.com.calvizo.app

/** Usage rules for numbers extracted from an external app's screen. */
object OfferSafety {
    // Only finite, non-negative values that stay finite as Float and do not
    // underflow to zero can be persisted.
    fun canPersistNumber(value: Double): Boolean =
        value.isFinite() && value >= 0.0 && value.toFloat().isFinite() && (value == 0.0 || value.toFloat() > 0.0f)

    /**
     * The match is exact; null or any other string is not a real source.
     */
    fun isRealSource(source: String?): Boolean = source == "manual" || source == "capture"

    // Registration requires a configured cost, no demonstration and a manual
    // or captured source.
    fun canRegister(result: TripResult?, isDemonstration: Boolean, source: String?): Boolean =
        result?.costConfigured == true && !isDemonstration && isRealSource(source)

    // Same as above without source validation.
    fun canRegister(result: TripResult?, isDemonstration: Boolean): Boolean =
        result?.costConfigured == true && !isDemonstration

    /**
     * All three conditions must hold; a null result is never presented.
     */
    fun canPresentInOverlay(source: String?, fresh: Boolean, result: TripResult?): Boolean =
        isRealSource(source) && fresh && result != null
}
