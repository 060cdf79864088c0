/*
 * String keys for trip-flow fields, where several constant names differ from their stored text,
 * such as CLIENT holding customer and HOURS holding duration.
 */
package br.com.calvizo.app

object TripFlowFieldsR354 {
    const val TIME = "time"
    const val CLIENT = "customer"
    const val SERVICE = "service"
    const val DATE = "date"
    const val RATE = "rate"
    const val TOTAL_KM = "totalKm"
    const val PASSENGER = "passengerKm"
    /**
     * Stored as duration, so lookups must use the constant rather than its name.
     */
    const val HOURS = "duration"
    const val AGREED = "agreed"
    const val EXTRAS = "extras"
    const val PICKUP = "pickupKm"
    const val RETURN = "returnKm"
    const val PERCENT = "advancePercent"
    const val ADVANCE = "advanceAmount"
    const val SETTLEMENT = "finalAmount"
}
