package br.com.calvizo.app

import android.content.Context
import org.robolectric.RuntimeEnvironment
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinanceJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("drivemax", Context.MODE_PRIVATE)
    private val zone = ZoneId.systemDefault()
    private val now = System.currentTimeMillis()
    private val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    private val range = FinancialPeriodRange(today, today, zone)

    private fun recordRide(formId: String, fare: Double, cost: Double, at: Long): TripAccountingRules.Change {
        val ride = TripResult(fare, 10.0, 20.0, fare / 10, fare * 3, fare / 20, cost, fare - cost, "BOA", costPerKmUsed = cost / 10)
        return TripAccountingStore.save(prefs, null, TripAccountingRules.Entry(formId, ride, true, at, "manual"), now)
    }

    @Test
    fun recordedRideShowsInHistoryAndInTheDaysSummaryWithItsNet() {
        assertEquals("saved", recordRide("ride-1", 30.0, 8.0, now).code)
        val stored = TripAccountingStore.load(prefs, null)
        val report = FinancialPeriodRules.build(DecisionHistoryStore.load(prefs, null).rows, stored.history, stored.pending, range)
        val row = report.completedRows.single()
        assertEquals("offer:manual:ride-1", row.identity)
        assertEquals(22.0, row.recordedNet!!, 1e-9)
        val day = DailyReport.ofDay(stored.history, stored.pending, today, zone)
        assertEquals(1, day.completed)
        assertEquals(22.0, day.gross - day.cost, 1e-9)
        // Saving the same form again does not count the ride twice.
        assertEquals("already_saved", recordRide("ride-1", 30.0, 8.0, now).code)
    }

    @Test
    fun expenseChangesTheCashStatementAndTheReportHoldsThePeriodsRides() {
        recordRide("ride-1", 30.0, 8.0, now)
        recordRide("old", 40.0, 8.0, now - 3 * 86_400_000L)
        val store = FinanceStoreR325(FinancePreferencesPortR325(prefs, RefinementSettings.key(null, "finance")))
        val attempt = FinanceDocumentR325.prepare(store.scope, store.load().raw, "entries", null,
            FinanceFieldsR325("Combustível", "50,00", today.toString(), "expense"), UUID.randomUUID().toString(), UUID.randomUUID().toString())
        val saved = store.save(attempt) { true }
        assertTrue(saved.confirmed)
        val history = TripAccountingStore.load(prefs, null).history
        val snapshot = ReportDataSourceR363.fromSources(ReportSourcesR363(completed = history, financeRaw = saved.raw), range, now = now)
        // Only the period's ride counts in the report; the one from three days ago stays out.
        assertEquals(1, snapshot.totals.rideCount)
        assertEquals(3000L, snapshot.revenueCents)
        assertEquals(listOf("offer:manual:ride-1"), snapshot.receivables.map { it.serviceId })
        val statement = CashStatementR374.build(snapshot)
        assertEquals(3000L, statement.incomeCents)
        assertEquals(5000L, statement.expenseCents)
        assertEquals(-2000L, statement.balanceCents)
    }

    @Test
    fun recordedRideShowsInTheAppsDailyReportWithItsNetAndInHistory() {
        recordRide("ride-1", 30.0, 8.0, now)
        val activity = restoredAt("historico", "diario")
        val texts = screenTexts(activity)
        assertTrue(texts.toString(), shows(texts, "Relatório diário") && shows(texts, "Concluídas", "1"))
        assertTrue(texts.toString(), shows(texts, "Custo estimado", "CA", DisplayAmounts.money(8.0), "Líquido estimado", "CA", DisplayAmounts.money(22.0)))
        activity.onBackPressedDispatcher.onBackPressed()
        val history = screenTexts(activity)
        assertTrue(history.toString(), shows(history, "Carteira") && shows(history, "Valor concluído", DisplayAmounts.money(30.0)))
    }
}
