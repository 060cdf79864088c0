/*
 * Bundles everything one zones history run needs: a half-open time window, a cutoff, a time zone,
 * completed rides, and optional related records and flags.
 */
package br.com.calvizo.app

import java.time.ZoneId

/**
 * Every list except rides defaults to empty, and the flags default to a non-demonstration run with
 * qualification allowed and cost coverage complete.
 */
data class ZonesHistoryInputR363(
    val fromInclusive: Long,
    val untilExclusive: Long,
    val cutoff: Long,
    val zone: ZoneId,
    val rides: List<ZonesCompletedRideR363>,
    val workIntervals: List<ZonesWorkIntervalR363> = emptyList(),
    val areas: List<ZonesAutoScaleR363.Area> = emptyList(),
    val refunds: List<ZonesRevenueRefundR363> = emptyList(),
    val distanceSegments: List<ZonesDistanceR363> = emptyList(),
    val limitations: List<String> = emptyList(),
    val demonstration: Boolean = false,
    val qualificationAllowed: Boolean = true,
    val costCoverageComplete: Boolean = true
)
