/*
 * Holds a destination summary compared against an optional reference, with nullable cent
 * projections and improvement figures, an optional reposition, an opportunity flag and reason
 * codes.
 */
package br.com.calvizo.app

data class ZonesComparisonR363(
    val destination: ZonesContextSummaryR363,
    val reference: ZonesContextSummaryR363?,
    val historicalDifferenceCentsPerHour: Double?,
    val projectedDestinationCents: Double?,
    val projectedStayCents: Double?,
    val improvementCentsPerHour: Double?,
    val relativeImprovement: Double?,
    val reposition: ZonesRepositionR363?,
    val opportunity: Boolean,
    val reasonCodes: List<String>
)
