/*
 * Holds tunable thresholds for a zones history analysis, with defaults, and checks that each one
 * lies in an accepted range.
 */
package br.com.calvizo.app

data class ZonesHistoryConfigR363(
    val historyDays: Int = 30,
    val minimumRides: Int = 20,
    val minimumDays: Int = 5,
    val minimumHours: Double = 5.0,
    val bandHours: Int = 4,
    val minimumGainCentsPerHour: Long = 500,
    val minimumRelativeGain: Double = 0.10,
    val minimumProfitCentsPerKm: Double = 0.0,
    val cooldownMinutes: Int = 30,
    val maximumPerDay: Int = 2,
    val comparisonMinutes: Int = 60
) {
    /**
     * True only when every field is in range; the finiteness checks reject NaN and infinities, and
     * bandHours must divide 24, so 5 fails while 6 passes. maximumPerDay may be 0, but
     * cooldownMinutes may not.
     */
    fun valid(): Boolean = historyDays in 1..365 &&
        minimumRides in 1..10000 &&
        minimumDays in 1..365 &&
        minimumHours.isFinite() && minimumHours > 0.0 &&
        bandHours in listOf(1, 2, 3, 4, 6, 8, 12, 24) &&
        minimumGainCentsPerHour >= 0L &&
        minimumRelativeGain.isFinite() && minimumRelativeGain >= 0.0 &&
        minimumProfitCentsPerKm.isFinite() && minimumProfitCentsPerKm >= 0.0 &&
        cooldownMinutes in 1..1440 &&
        maximumPerDay in 0..20 &&
        comparisonMinutes in 1..720
}
