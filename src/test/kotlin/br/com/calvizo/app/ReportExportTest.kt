/*
 * Signs in a paid driver, stores two manual rides (one now and one 400 days earlier) and shows
 * ReportCenterR363 alone in a bare ComponentActivity. Each test clicks through the report center
 * by Compose semantics and exports through a faked file picker. The shadow content resolver
 * catches what is written by registering an output stream for a content Uri. The picker's result
 * is answered with that same Uri. Waits mix real sleeps with running the main looper, because the
 * app does some of its work off the main thread.
 */
package br.com.calvizo.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import br.com.calvizo.backend.BackendStandIn
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A period's report, chosen in the report center and exported from its preview, holds the period's ride. */
@RunWith(RobolectricTestRunner::class)
class ReportExportTest {
    private val backend = BackendStandIn.start()
    private val app: Context = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("drivemax", Context.MODE_PRIVATE)

    @After
    fun stop() = backend.stop()

    private fun recordRide(owner: String, formId: String, fare: Double, at: Long) {
        // The other values are derived from the fare so each ride differs. For example, fare 30.0
        // gives 3.0, 90.0, 1.5 and 22.0 in the derived positions.
        val ride = TripResult(fare, 10.0, 20.0, fare / 10, fare * 3, fare / 20, 8.0, fare - 8.0, "BOA", costPerKmUsed = 0.8)
        // at is the ride's own time; the last argument is the current time.
        TripAccountingStore.save(prefs, owner, TripAccountingRules.Entry(formId, ride, true, at, "manual"), System.currentTimeMillis())
    }

    /**
     * 40 rounds of 50 ms real sleep plus 50 ms of looper time: about 2 s of each, for background
     * work and delayed main-thread tasks.
     */
    private fun settle() = repeat(40) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    /**
     * Searches the view tree depth first and returns the unmerged semantics root of the first
     * Compose view; returns null when there is none.
     */
    private fun root(view: View): SemanticsNode? = (view as? ViewRootForTest)?.semanticsOwner?.unmergedRootSemanticsNode
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }

    /** Clicks the nearest clickable node around the first node with this tag or text, in the dialog shown last or else the activity. */
    private fun click(activity: Activity, tagOrText: String, settled: Boolean = true) {
        // Depth first, a node matches by its test tag or by any one of its text fragments.
        fun find(node: SemanticsNode): SemanticsNode? =
            if (node.config.getOrNull(SemanticsProperties.TestTag) == tagOrText ||
                node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == tagOrText } == true) node
            else node.children.firstNotNullOfOrNull(::find)
        // The dialog's root comes first, so a showing dialog wins over the activity behind it. A
        // last dialog that is no longer showing is skipped.
        val roots = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::root), root(activity.window.decorView))
        val shown = roots.firstNotNullOfOrNull(::find) ?: error("$tagOrText not shown")
        // Walks up from the match, starting with itself, to the first node with OnClick. first
        // throws if no ancestor has one.
        generateSequence(shown) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        if (settled) settle()
    }

    /** Taps the preview's CSV export and answers its file picker with a destination; returns what was written there. */
    private fun exportCsv(activity: ComponentActivity): String {
        val written = ByteArrayOutputStream()
        val destination = Uri.parse("content://br.com.calvizo.app.test/relatorio.csv")
        shadowOf(app.contentResolver).registerOutputStream(destination, written)
        click(activity, "CSV", settled = false)
        // Fails the test when the tap started no activity for result.
        val picker = checkNotNull(shadowOf(activity).nextStartedActivityForResult)
        // Delivers RESULT_OK with the destination as data, as if the user had picked it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(destination))
        // The file is written on the IO dispatcher; the main looper runs without moving the clock on.
        val deadline = System.currentTimeMillis() + 10_000
        // Stops once any byte arrives or after 10 s. If nothing arrives in time, the result is an
        // empty string.
        while (written.size() == 0 && System.currentTimeMillis() < deadline) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        return written.toString(Charsets.UTF_8)
    }

    private fun reportCenter(): ComponentActivity {
        val owner = signInPaidDriver(backend, app, "relatorios@example.com")
        val now = System.currentTimeMillis()
        recordRide(owner, "ride-1", 30.0, now)
        // 400 × 86_400_000 ms is 400 days, which places this ride outside the current month and
        // year.
        recordRide(owner, "old", 40.0, now - 400 * 86_400_000L)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ReportCenterR363(owner, ReportKindR363.FINANCIAL) {} }
        settle()
        return activity
    }

    @Test
    fun aMonthsReportExportedFromTheReportCenterHoldsTheMonthsRide() {
        val activity = reportCenter()
        click(activity, "Resultado")
        // The rows of the period go into the exported document only with its events included.
        click(activity, "report-include-events-r365")
        click(activity, "report-visualize-r365")
        val csv = exportCsv(activity)
        // The month's ride must appear by its form id, and the 400-day-old one must not.
        assertTrue(csv, "offer:manual:ride-1" in csv)
        assertFalse(csv, "offer:manual:old" in csv)
    }

    @Test
    fun theCashStatementExportedFromItsScreenHoldsTheMonthsRide() {
        val activity = reportCenter()
        click(activity, "Extrato")
        click(activity, "statement-view-r374")
        click(activity, "statement-pdf-r374")
        val csv = exportCsv(activity)
        // The written bytes are read as UTF-8 text. 30,00 and 40,00 are the two fares in
        // comma-decimal form.
        assertTrue(csv, "30,00" in csv)
        assertFalse(csv, "40,00" in csv)
    }
}
