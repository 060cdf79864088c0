/*
 * Exercises the private-trip rules without any screen. It covers PrivateTripRules pricing, how
 * PrivateTripFlowMappingR354 turns form fields into a quote and validates them, and how
 * PrivateTripLedger records and undoes a settlement that FinancialPeriodRules shows in the wallet.
 * The store and ledger are keyed by a random owner id made for each test instance. tripFields
 * supplies the default fields with a filled trip, and savedQuote stores a quote with an agreed
 * amount of 100 for the payment test.
 */
package br.com.calvizo.app

import android.content.Context
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivateTripFlowTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val owner = UUID.randomUUID().toString()
    private val zone = ZoneId.of("America/Sao_Paulo")
    private val store = PrivateTripQuoteStore(context, owner) { true }
    private val ledger = PrivateTripLedger(context, owner) { true }
    /**
     * These criteria are passed to every pricing and quote call below, together with the cost
     * basis.
     */
    private val criteria = DriverCriteria(minKm = 1.0, minHour = 20.0, costPerKm = 0.68, costConfigured = true)
    // R$ 6000 fixed over 100 worked hours = R$ 60/h, plus R$ 0,80/km.
    private val basis = PrivateTripCostBasis(6000.0, 100.0, 0.8)

    /**
     * The default fields come first, and the trip's own entries override them because the
     * right-hand map wins on duplicate keys.
     */
    private fun tripFields() = PrivateTripFlowMappingR354.fields(null, zone) + mapOf(
        "service" to "Aeroporto", "customer" to "Ana", "totalKm" to "30", "duration" to "1", "rate" to "2,5", "extras" to "10",
    )

    private fun savedQuote(): PrivateTripQuote {
        // The agreed amount of 100 is added on top of the trip fields. It is the amount the
        // settlement pays and the balance restored after the undo.
        val quote = PrivateTripFlowMappingR354.quote(UUID.randomUUID().toString(), null, tripFields() + ("agreed" to "100"), 1, true, false, criteria, basis, 1_000L, zone)
        // save must report success, otherwise the payment test would run on a quote that isn't
        // stored.
        assertTrue(store.save(null, quote))
        return quote
    }

    @Test
    fun priceFollowsDistanceTimeAndTheDriversCost() {
        // Cost: 60/h × 1 h + 0.80 × 30 km = 84, above both floors (30 and 20); tolls 10 on top.
        val result = PrivateTripRules.calculate(PrivateTripInput(28.0, 2.0, false, 50.0, 10.0, tolls = 10.0), criteria, costBasis = basis)!!
        assertEquals(84.0, result.operatingCost, 0.001)
        // The final price of 94 is the 84 operating cost plus the 10 in tolls.
        assertEquals(94.0, result.finalPrice, 0.001)
        // With the price covering only cost and tolls, the estimated profit is 0.
        assertEquals(0.0, result.estimatedProfit, 0.001)
        // The trip flow quotes km × rate + extras and keeps the cost snapshot of the basis.
        val quote = PrivateTripFlowMappingR354.quote(UUID.randomUUID().toString(), null, tripFields(), 0, true, false, criteria, basis, 1_000L, zone)
        // 30 km × 2,5 + 10 extras = 85.
        assertEquals(85.0, quote.plannedAmount, 0.001)
        assertEquals(0.8, quote.costPerKm!!, 0.001)
        // 60 per hour is the basis's 6000 fixed spread over 100 hours, stored alongside its 0.8
        // per km.
        assertEquals(60.0, quote.costPerHour!!, 0.001)
    }

    @Test
    fun confirmedReceiptReachesTheWalletAndUnconfirmingReversesIt() {
        val quote = savedQuote()
        // One second in the past, so the entry falls inside the yesterday-to-today range built
        // below.
        val at = System.currentTimeMillis() - 1_000L
        val request = PrivateTripPaymentRequestR354(quote.id, UUID.randomUUID().toString(), PrivateTripPaymentPhaseR354.SETTLEMENT, 100.0, at, true)
        assertTrue(ledger.recordPayment(store, quote, request).ok)
        assertTrue(ledger.paymentSummary(quote).settled)
        val today = LocalDate.now(zone)
        // The other three sources are empty, so every wallet detail comes from the ledger's
        // private entries.
        val wallet = FinancialPeriodRules.build(emptyList(), emptyList(), emptyList(), FinancialPeriodRange(today.minusDays(1), today, zone), privateEntries = ledger.entries())
        // The wallet identifies the entry as "private:" followed by the request id and shows the
        // full 100 as its fare.
        assertEquals(100.0, wallet.details.single { it.identity == "private:${request.requestId}" }.fare!!, 0.001)

        // The undo is given the ledger's current entries as the ones it expects to reverse.
        val undo = ledger.unconfirmPayment(store, quote, PrivateTripPaymentPhaseR354.SETTLEMENT, UUID.randomUUID().toString(), expectedEntries = ledger.entries())
        assertTrue(undo.code, undo.ok)
        assertTrue(ledger.entries().isEmpty())
        // After the undo, no entry is left and the quote's balance is back to the full 100.
        assertEquals(100.0, ledger.paymentSummary(quote).balance!!, 0.001)
    }

    @Test
    fun emptyRequiredFieldIsRefused() {
        val fields = tripFields() + ("customer" to " ")
        // A customer made only of a space counts as empty, and at step 0 it is the only field
        // refused.
        assertEquals(setOf("customer"), PrivateTripFlowMappingR354.validation(0, fields, null, zone).keys)
        // runCatching turns the refused quote into null, which the assertion expects.
        assertNull(runCatching { PrivateTripFlowMappingR354.quote(UUID.randomUUID().toString(), null, fields, 0, true, false, criteria, basis, 1_000L, zone) }.getOrNull())
        // Nothing may have been stored by the refused attempt.
        assertTrue(store.all().isEmpty())
    }
}
