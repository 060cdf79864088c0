/*
 * Enumerates thirteen plan features as bare constants, with no data attached.
 */
package br.com.calvizo.app

enum class PlanFeature {
    AUTOMATIC_READER,
    SIGNAL,
    CRITERIA,
    DRAG,
    DECISION_HISTORY,
    DAILY_TOTALS,
    ADVANCED_APPEARANCE,
    SIX_METRICS,
    PARTNER_VOICE,
    CUSTOM_AUDIO,
    DETAILED_REPORTS,
    CSV_EXPORT,
    TRIP_CAMERA,
}
