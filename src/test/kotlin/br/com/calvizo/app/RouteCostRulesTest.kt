/*
 * Checks RouteCostRules.estimate against worked numbers and checks that it refuses a zero cost per
 * km.
 */
package br.com.calvizo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RouteCostRulesTest {
    @Test
    fun aRouteCostsItsDistanceTimesTheCostPerKmPlusTolls() {
        val estimate = RouteCostRules.estimate(RouteCostRules.decimal("120,5")!!, null, 0.8, 10.0, null, null)
        // "120,5" parses to 120.5; 120.5 × 0.8 = 96.4, and adding 10.0 gives 106.4.
        assertEquals(106.4, estimate.totalCost, 1e-9)
        assertEquals(106.4 / 120.5, estimate.costPerKm, 1e-9)
        assertNull(estimate.fuelCost)
        // 60.0 equals 100 / 10.0 × 6.0.
        assertEquals(60.0, RouteCostRules.estimate(100.0, 90.0, 0.8, null, 10.0, 6.0).fuelCost!!, 1e-9)
    }

    @Test(expected = IllegalArgumentException::class)
    fun aRouteWithoutACostPerKmIsRefused() {
        RouteCostRules.estimate(10.0, null, 0.0, 0.0, null, null)
    }
}
