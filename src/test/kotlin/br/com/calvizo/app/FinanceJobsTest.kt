/*
 * Covers ride accounting, the finance ledger and the reports built on them. The first cases work
 * at store and rule level on the "drivemax" preferences with no owner; later ones drive a
 * MainActivity rebuilt from saved state on a chosen page. Rides go in through recordRide as
 * TripResults with net = fare − cost, and reports are built for a one-day range taken from the
 * instance's clock. UI cases reach pages through restoredAt, fire Compose semantics actions
 * through act and check results with screenTexts and shows. The last case signs in through a
 * started backend and signs out again in finally.
 */
package br.com.calvizo.app

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import br.com.calvizo.backend.BackendStandIn
import java.util.Collections
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import java.time.Duration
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
    /**
     * Read once per test instance, so every ride, range and report in a case shares one clock;
     * today comes from it in the system zone.
     */
    private val now = System.currentTimeMillis()
    private val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    /**
     * Start and end are the same date, so the range covers only today's local day.
     */
    private val range = FinancialPeriodRange(today, today, zone)

    private fun recordRide(formId: String, fare: Double, cost: Double, at: Long): TripAccountingRules.Change {
        // Net is fare − cost (30.0 and 8.0 give 22.0), and costPerKmUsed divides the cost by the
        // same 10.0 passed as the second field.
        val ride = TripResult(fare, 10.0, 20.0, fare / 10, fare * 3, fare / 20, cost, fare - cost, "BOA", costPerKmUsed = cost / 10)
        // Saved with no owner and source "manual"; the code of the returned change tells a new
        // save from a repeat.
        return TripAccountingStore.save(prefs, null, TripAccountingRules.Entry(formId, ride, true, at, "manual"), now)
    }

    @Test
    fun recordedRideShowsInHistoryAndInTheDaysSummaryWithItsNet() {
        assertEquals("saved", recordRide("ride-1", 30.0, 8.0, now).code)
        val stored = TripAccountingStore.load(prefs, null)
        val report = FinancialPeriodRules.build(DecisionHistoryStore.load(prefs, null).rows, stored.history, stored.pending, range)
        val row = report.completedRows.single()
        // The identity is "offer:" followed by the source and the form id.
        assertEquals("offer:manual:ride-1", row.identity)
        assertEquals(22.0, row.recordedNet!!, 1e-9)
        val day = DailyReport.ofDay(stored.history, stored.pending, today, zone)
        assertEquals(1, day.completed)
        // The day's gross less cost gives the same net, 30.0 − 8.0.
        assertEquals(22.0, day.gross - day.cost, 1e-9)
        // Saving the same form again does not count the ride twice.
        assertEquals("already_saved", recordRide("ride-1", 30.0, 8.0, now).code)
    }

    @Test
    fun expenseChangesTheCashStatementAndTheReportHoldsThePeriodsRides() {
        recordRide("ride-1", 30.0, 8.0, now)
        // Dated three days back, outside today's range, so the report must leave it out.
        recordRide("old", 40.0, 8.0, now - 3 * 86_400_000L)
        // The ledger is stored under the finance key for no owner, the same key the UI case reads
        // back.
        val store = FinanceStoreR325(FinancePreferencesPortR325(prefs, RefinementSettings.key(null, "finance")))
        // The amount uses a comma decimal, "50,00", which the asserts below expect as 5000 cents.
        val attempt = FinanceDocumentR325.prepare(store.scope, store.load().raw, "entries", null,
            FinanceFieldsR325("Combustível", "50,00", today.toString(), "expense"), UUID.randomUUID().toString(), UUID.randomUUID().toString())
        // The check given to save always answers true, so the write is confirmed.
        val saved = store.save(attempt) { true }
        assertTrue(saved.confirmed)
        val history = TripAccountingStore.load(prefs, null).history
        val snapshot = ReportDataSourceR363.fromSources(ReportSourcesR363(completed = history, financeRaw = saved.raw), range, now = now)
        // Only the period's ride counts in the report; the one from three days ago stays out.
        assertEquals(1, snapshot.totals.rideCount)
        // Only ride-1's fare of 30.0, as 3000 cents.
        assertEquals(3000L, snapshot.revenueCents)
        assertEquals(listOf("offer:manual:ride-1"), snapshot.receivables.map { it.serviceId })
        val statement = CashStatementR374.build(snapshot)
        assertEquals(3000L, statement.incomeCents)
        assertEquals(5000L, statement.expenseCents)
        // Income of 3000 less the 5000 expense gives −2000.
        assertEquals(-2000L, statement.balanceCents)
    }

    /** MainActivity as Android brings it back after the process was stopped with these pages open. */
    private fun restoredAt(vararg routes: String): MainActivity {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Saves the state of a freshly set-up activity, then destroys that activity as a stopped
        // process would.
        val saved = Bundle().also { first.saveInstanceState(it) }
        first.pause().stop().destroy()
        var found = false
        fun rewrite(value: Any?) {
            // Descends into nested bundles so a list stored at any depth is reached.
            if (value is Bundle) value.keySet().forEach { rewrite(value.get(it)) }
            // The cast allows writing back: any element equal to ["inicio"] is replaced in place
            // by the requested routes, and every other element is searched recursively.
            if (value is ArrayList<*>) (value as ArrayList<Any?>).indices.forEach { index ->
                if (value[index] == listOf("inicio")) { value[index] = arrayListOf(*routes); found = true } else rewrite(value[index])
            }
        }
        rewrite(saved)
        // Fails, showing the bundle, when no ["inicio"] list was found, so the case cannot quietly
        // open on the start page.
        assertTrue(saved.toString(), found)
        // A second activity built from the rewritten bundle opens on the given routes.
        return Robolectric.buildActivity(MainActivity::class.java).setup(saved).get()
    }

    /** Runs this semantics action of the first node (or its nearest ancestor having it) that has this tag or shows this text. */
    private fun <T : Function<Boolean>> act(activity: Activity, tagOrText: String, key: SemanticsPropertyKey<AccessibilityAction<T>>, run: (T) -> Unit) {
        // Idles first so pending recomposition is in the semantics tree before the search.
        shadowOf(Looper.getMainLooper()).idle()
        // Depth-first: a node matches by test tag, or when any of its text entries equals the
        // string.
        fun find(node: SemanticsNode): SemanticsNode? =
            if (node.config.getOrNull(SemanticsProperties.TestTag) == tagOrText ||
                node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == tagOrText } == true) node
            else node.children.firstNotNullOfOrNull(::find)
        // Walks the view tree down to each Compose root and searches its unmerged semantics, so
        // nodes inside merged parents are still found.
        fun visit(view: View): SemanticsNode? = when (view) {
            is ViewRootForTest -> find(view.semanticsOwner.unmergedRootSemanticsNode)
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { visit(view.getChildAt(it)) }
            else -> null
        }
        val node = checkNotNull(visit(activity.window.decorView)) { tagOrText }
        // Climbs from the match through its parents to the first one that carries the action, so a
        // text inside a clickable row clicks the row; firstNotNullOf throws if none carries it.
        run(generateSequence(node) { it.parent }.firstNotNullOf { it.config.getOrNull(key)?.action })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * True when the strings appear back to back and in this order, such as a label directly
     * followed by its value.
     */
    private fun shows(texts: List<String>, vararg run: String) = Collections.indexOfSubList(texts, run.toList()) >= 0

    @Test
    fun recordedRideShowsInTheAppsDailyReportWithItsNetAndInHistory() {
        recordRide("ride-1", 30.0, 8.0, now)
        // Opens straight on the history page with the ride already stored.
        val activity = restoredAt("historico")
        act(activity, "Abrir relatório diário", SemanticsActions.OnClick) { it() }
        val texts = screenTexts(activity)
        assertTrue(texts.toString(), shows(texts, "Relatório diário") && shows(texts, "Concluídas", "1"))
        // Cost 8.0 and net 22.0 each follow their own label and "CA".
        assertTrue(texts.toString(), shows(texts, "Custo estimado", "CA", DisplayAmounts.money(8.0), "Líquido estimado", "CA", DisplayAmounts.money(22.0)))
        // Back leaves the report for the history page, which shows the 30.0 fare.
        activity.onBackPressedDispatcher.onBackPressed()
        val history = screenTexts(activity)
        assertTrue(history.toString(), shows(history, "Carteira") && shows(history, "Valor concluído", DisplayAmounts.money(30.0)))
    }

    @Test
    fun anExpenseEnteredInTheFinanceFormIsStoredAndInTheBalance() {
        // The home page stays beneath the finance page on the back stack.
        val activity = restoredAt("inicio", "refined_finance")
        act(activity, "Adicionar", SemanticsActions.OnClick) { it() }
        act(activity, "finance-title", SemanticsActions.SetText) { it(AnnotatedString("Combustível")) }
        act(activity, "finance-amount", SemanticsActions.SetText) { it(AnnotatedString("50,00")) }
        act(activity, "finance-save", SemanticsActions.OnClick) { it() }
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s until the balance label appears; if it never does, the
        // assert after the loop fails and shows the screen texts.
        while ("Saldo dos lançamentos" !in screenTexts(activity) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val texts = screenTexts(activity)
        // The single 50,00 expense gives a balance of −5000 cents.
        assertTrue(texts.toString(), "Combustível" in texts && shows(texts, "Saldo dos lançamentos", DisplayAmounts.moneyCents(-5000L)))
        val stored = FinanceDocumentR325.document(prefs.getString(RefinementSettings.key(null, "finance"), null)).getJSONArray("entries")
        // The stored amount is kept as cents in a string.
        assertEquals("5000", stored.getJSONObject(0).getString("amountCents"))
    }

    @Test
    fun aCaptureReceiptWriteUndoneAfterTheAccountCheckLeavesTheLedgerConfirmed() {
        val backend = BackendStandIn.start()
        try {
            val owner = signInPaidDriver(backend, context, "recibo@exemplo.example")
            // Records an observed offer with token 21 for the signed-in owner, which gives the
            // receipt a decision row to refer to.
            assertTrue(OfferDecisionHistory.ensureObserved(prefs, "com.ubercab.driver", 21, ExtractedOffer(30.0, 1.0, 4.0, 9.0, 16.0), now, owner))
            val offer = DecisionHistoryStore.load(prefs, owner).rows.single()
            // A receipt of 3000 cents tied to that offer's id and snapshot hash.
            val request = CaptureReceiptAccountingRules.Request(offer.id, offer.snapshotHash!!, 3000L, now, DecisionHistoryRules.fingerprint("captura"))
            // The account check fails right after the write (third call), so the write is undone.
            var checks = 0
            // The check passes on calls one and two and fails from the third on, so
            // captureReceipts reports persist_failed.
            assertEquals("persist_failed", TripAccountingStore.captureReceipts(prefs, owner, listOf(request), remove = false) { ++checks <= 2 }.code)
            // The restored ledger reads as whole, and receipt ids are handed out again.
            assertEquals(false, TripAccountingStore.load(prefs, owner).partial)
            assertEquals(emptySet<String>(), TripAccountingStore.captureReceiptIds(prefs, owner))
        } finally {
            // Signed out again, the access change drawn, so the other cases start as a guest.
            SecureSessionStore(context).clear()
            EffectiveAccessRuntime.refresh()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            backend.stop()
        }
    }
}
