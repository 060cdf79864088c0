/*
 * Checks the driver-cost rules and the workday store directly on the "drivemax" preferences, plus
 * one case that watches the journal page of a running MainActivity. Most cases name the driver
 * "driver-1" by writing the access runtime's policy through reflection in setUp, and clear it in
 * tearDown. The journal case instead signs in through a started backend and uses the id that
 * sign-in returns. The cost case chains a guided-cost draft into a confirmed per-km rate, then
 * into the trip evaluation that reads that rate back from preferences.
 */
package br.com.calvizo.app

import android.content.Context
import android.content.SharedPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import br.com.calvizo.backend.BackendStandIn
import java.time.LocalDate
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CostsWorkdayTest {
    private val owner = "driver-1"
    private lateinit var prefs: SharedPreferences

    /** Test-only sign-in: the access runtime's current policy names the driver. */
    private fun signIn(userId: String?) {
        // Overwrites the private state field of the EffectiveAccessRuntime object; tearDown passes
        // null so later cases run with no driver named.
        EffectiveAccessRuntime::class.java.getDeclaredField("state").apply { isAccessible = true }
            .set(EffectiveAccessRuntime, AccessPolicy(userId = userId))
    }

    @Before
    fun setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("drivemax", Context.MODE_PRIVATE)
        signIn(owner)
    }

    @After
    fun tearDown() = signIn(null)

    @Test
    fun guidedCostBecomesTheCostPerKmOfTheOfferEvaluation() {
        val settings = RefinementSettings(prefs, owner)
        val draft = GuidedCostDraft(
            values = mapOf(
                "share" to "100", "kmDay" to "200", "hoursDay" to "10", "drivingHours" to "8",
                "vehicleValue" to "60000", "ipvaPercent" to "4", "insurance" to "3000", "licensing" to "200",
                "depreciationPercent" to "10", "otherFixed" to "100", "fuelPrice" to "6", "consumption" to "12",
                "tires" to "2000", "tireKm" to "40000", "corrective" to "0.05"
            ),
            month = "2026-03", noMaintenance = true
        )
        // What the guided panel's confirm does: the draft is stored, then its rounded rate confirmed.
        GuidedCostStore.save(settings, draft)
        // calculate gives null when it cannot work out the draft, and !! then fails the case. The
        // confirmed rate must equal this rounded value.
        val rate = CostSourceRules.rounded(GuidedCostRules.calculate(draft)!!.costs.totalPerKm)!!
        assertTrue(CostSourceStore.confirm(settings, CostSource.GUIDED, rate))
        // A rate that the stored draft does not give is refused.
        assertTrue(!CostSourceStore.confirm(settings, CostSource.GUIDED, rate + 0.01))

        // The criteria are read back from preferences, so the confirmed guided rate is what prices
        // the trip. The asserts expect cost = rate × 10 km and balance = 30.0 − cost.
        val offer = TripCalculator.evaluate(TripInput(30.0, 2.0, 8.0, 5.0, 15.0), DriverCostSettings.criteria(prefs))!!
        assertEquals(rate * 10.0, offer.estimatedCost, 1e-3)
        assertEquals(30.0 - rate * 10.0, offer.estimatedBalance, 1e-3)
    }

    @Test
    fun raisingTheKmBandTurnsAnOfferFromGreenToRed() {
        val settings = RefinementSettings(prefs, owner)
        val input = TripInput(20.0, 2.0, 8.0, 5.0, 15.0)
        // The offer is evaluated only once, and only the saved criteria change between the two
        // assessments, so any change of grade comes from the km band alone.
        val offer = TripCalculator.evaluate(input, DriverCriteria(1.5, 40.0, 0.5, true))!!
        // Saved as the criteria editor saves them: turned on.
        settings.saveCriteria(settings.criteria().copy(enabled = true, kmLow = 1.2, kmGood = 1.8, hourLow = 30.0, hourGood = 50.0))
        // Take the 10 km implied by the first case's cost: a fare of 20.0 gives 2.0 per km, at or
        // above kmGood 1.8, so the grade is BOA. Once kmLow rises to 2.5, the same offer is graded
        // RUIM.
        val green = settings.assess(offer, input, 0L, automatic = false).grade
        settings.saveCriteria(settings.criteria().copy(enabled = true, kmLow = 2.5, kmGood = 3.0))
        val red = settings.assess(offer, input, 0L, automatic = false).grade
        assertEquals(listOf("BOA", "RUIM"), listOf(green, red))
    }

    @Test
    fun workdayClosingBelowTheOpeningOdometerIsRefusedAndAboveGivesTheDaysKm() {
        val store = WorkdayStore(prefs, owner)
        val day = "2026-03-02"
        // Opens the day with the odometer at 1000.0.
        val opened = store.openOperation(null, day, 1000.0, 1_000_000L)
        assertNotNull(opened)
        // 990.0 is below the opening 1000.0, so closing returns null and the operation stays open;
        // the next close therefore reloads it through current.
        assertNull(store.closeOperation(opened!!, 990.0, 2_000_000L))
        val closed = store.closeOperation(store.current(day)!!, 1085.5, 2_000_000L)
        // 85.5 = 1085.5 − 1000.0.
        assertEquals(85.5, closed!!.distance!!, 1e-9)
        // Reading the day again shows the distance was stored, not only returned.
        assertEquals(85.5, store.current(day)!!.distance!!, 1e-9)
    }

    @Test
    fun theJournalFollowsTheWorkdayFromOpeningToClosing() {
        val backend = BackendStandIn.start()
        try {
            val driver = signInPaidDriver(backend, RuntimeEnvironment.getApplication(), "jornada@exemplo.example")
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val root = activity.window.decorView
            // && stops at the first label not found, and the assert then fails.
            assertTrue(clickText(root, "Meu trabalho") && clickText(root, "Jornada"))
            assertTrue(screenTexts(activity).toString(), "Nenhuma jornada registrada ainda." in screenTexts(activity))
            // Opened, paused for half an hour, resumed and closed as the app's workday controls do.
            val store = WorkdayStore(prefs, driver)
            val day = LocalDate.now().toString()
            // Opened three hours ago so every step lies in the past: pause at +1h, resume at +1h30
            // and close at +2h30.
            val start = System.currentTimeMillis() - 3 * 3_600_000L
            store.openOperation(null, day, 1000.0, start)
            store.pauseOperation(store.current(day)!!, start + 3_600_000L)
            // The journal row shows the paused day without the activity being rebuilt.
            assertTrue(screenTexts(activity).toString(), "$day · pausada" in screenTexts(activity))
            store.resumeOperation(store.current(day)!!, start + 5_400_000L)
            store.closeOperation(store.current(day)!!, 1085.5, start + 9_000_000L)
            val closed = screenTexts(activity)
            // 2h30 from open to close, minus the 30-minute pause, shows as 2h00m.
            assertTrue(closed.toString(), day in closed && "Tempo de trabalho: 2h00m" in closed)
        } finally {
            backend.stop()
        }
    }
}
