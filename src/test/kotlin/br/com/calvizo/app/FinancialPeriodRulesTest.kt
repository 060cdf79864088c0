/*
 * Tests the pure period rules. These cover how FinancialPeriodRules.build joins decisions with
 * completed rides, how refunds change rows and totals, and how period ranges are drawn. Everything
 * is pinned to 2026-03-10 in a fixed zone, so the times from at() fall inside the range on any
 * machine. ride and decision build minimal records whose shared offer ids link them, with net =
 * fare − cost on rides.
 */
package br.com.calvizo.app

import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinancialPeriodRulesTest {
    private val zone = ZoneId.of("America/Sao_Paulo")
    private val day = LocalDate.of(2026, 3, 10)
    private val range = FinancialPeriodRange(day, day, zone)
    /**
     * Epoch millis of the given hour on that day in that zone; at(0) is the range's first instant.
     */
    private fun at(hour: Int) = day.atTime(hour, 0).atZone(zone).toInstant().toEpochMilli()

    /**
     * Accepted ten minutes before completion; offerId ties a ride to the decision with the same
     * id.
     */
    private fun ride(offerId: String, fare: Double, cost: Double, completedAt: Long) = TripResult(
        fare, 10.0, 20.0, fare / 10, fare * 3, fare / 20, cost, fare - cost, "BOA",
        completedAt = completedAt, acceptedAt = completedAt - 600_000, costPerKmUsed = cost / 10, offerId = offerId,
    )

    private fun decision(id: String, choice: String, fare: Double, at: Long) = DecisionHistoryEntry(
        id, choice, "com.ubercab.driver", at, at, fare, 8.0, 15.0, fare / 8, fare * 4, "BOA", true, 1.0, 8.0, fare - 8.0, false,
    )

    @Test
    fun declinedOfferStaysOutOfEarningsWhileCompletedRidesAddUp() {
        val report = FinancialPeriodRules.build(
            decisions = listOf(decision("com.ubercab.driver:1", "accepted", 30.0, at(9)), decision("com.ubercab.driver:2", "rejected", 50.0, at(10))),
            completedRides = listOf(ride("com.ubercab.driver:1", 30.0, 8.0, at(9)), ride("manual:a", 20.0, 5.0, at(11))),
            pendingRides = emptyList(),
            range = range,
        )
        // Only the rejected offer becomes a declined row, and its 50.0 fare counts nowhere else.
        assertEquals(listOf("offer:com.ubercab.driver:2"), report.declinedRows.map { it.identity })
        assertEquals(2, report.completedTotals.count)
        // Gross is 30.0 + 20.0, and net is (30.0 − 8.0) + (20.0 − 5.0) = 37.0; the manual ride
        // counts even with no decision behind it.
        assertEquals(50.0, report.completedTotals.knownGross!!, 1e-9)
        assertEquals(37.0, report.completedTotals.net!!, 1e-9)
        assertTrue(report.completedRows.none { it.identity.endsWith(":2") })
    }

    @Test
    fun aDecisionLinkedToTheOfferItRecordsAgainCountsAsThatOneRide() {
        // A second accepted decision whose accountingId points at offer 1.
        val again = decision("com.ubercab.driver:2", "accepted", 30.0, at(10)).copy(accountingId = "com.ubercab.driver:1")
        val report = FinancialPeriodRules.build(
            decisions = listOf(decision("com.ubercab.driver:1", "accepted", 30.0, at(9)), again),
            completedRides = listOf(ride("com.ubercab.driver:1", 30.0, 8.0, at(9))),
            pendingRides = emptyList(),
            range = range,
        )
        val row = report.completedRows.single()
        assertEquals("offer:com.ubercab.driver:1", row.identity)
        // Both decisions were accepted, so linking them raises no conflict.
        assertFalse(row.conflictingChoice)
    }

    @Test
    fun refundLowersTheReceivedAmountAndTheTotals() {
        val base = FinancialPeriodRules.build(emptyList(), listOf(ride("manual:a", 30.0, 8.0, at(9))), emptyList(), range)
        // A first build yields the row the refund must point at.
        val source = WalletRefundRulesR359.source(base.completedRows.single())!!
        // 500 cents, that is 5.0, refunded at noon.
        val refund = WalletAdjustmentR359(UUID.randomUUID().toString(), UUID.randomUUID().toString(), WalletAdjustmentKindR359.REFUND, source, 500, at(12))
        val report = FinancialPeriodRules.build(emptyList(), listOf(ride("manual:a", 30.0, 8.0, at(9))), emptyList(), range, adjustments = listOf(refund))
        val original = report.completedRows.single { it.adjustmentKind == null }
        assertEquals(5.0, original.refundedAmount, 1e-9)
        // Net received is 30.0 − 5.0.
        assertEquals(25.0, original.netReceivedAmount!!, 1e-9)
        // The refund also appears as a row of its own with a negative fare.
        assertEquals(-5.0, report.completedRows.single { it.adjustmentKind == "refund" }.fare!!, 1e-9)
        assertEquals(25.0, report.completedTotals.knownGross!!, 1e-9)
        // More than was received cannot be returned: the projection turns partial and withholds gross.
        val over = refund.copy(id = UUID.randomUUID().toString(), amountCents = 2600)
        // 500 + 2600 = 3100 cents, more than the 3000 received.
        val partial = FinancialPeriodRules.build(emptyList(), listOf(ride("manual:a", 30.0, 8.0, at(9))), emptyList(), range, adjustments = listOf(refund, over))
        assertNull(partial.completedTotals.knownGross)
    }

    @Test
    fun periodRangesCoverWholeLocalDaysAndCalendarUnits() {
        assertTrue(at(0) in range)
        // The end is exclusive, so the next midnight falls outside; a null time is never in range.
        assertFalse(range.endExclusiveMillis in range)
        assertFalse(null in range)
        val semester = CashStatementR374.period(CashStatementPeriodR374.SEMESTER, LocalDate.of(2024, 8, 3), zone)
        // August falls in the second half-year, July 1 to December 31.
        assertEquals(LocalDate.of(2024, 7, 1) to LocalDate.of(2024, 12, 31), semester.start to semester.endInclusive)
        val february = CashStatementR374.period(CashStatementPeriodR374.MONTH, LocalDate.of(2024, 2, 10), zone)
        // 2024 is a leap year, so February ends on the 29th.
        assertEquals(LocalDate.of(2024, 2, 29), february.endInclusive)
        val week = ReportFinancialCoreR363.period(ReportPeriodR363.WEEK, LocalDate.of(2026, 3, 12), zone)
        // Thursday 2026-03-12 lies in the week from Monday the 9th to Sunday the 15th.
        assertEquals(LocalDate.of(2026, 3, 9) to LocalDate.of(2026, 3, 15), week.start to week.endInclusive)
    }
}
