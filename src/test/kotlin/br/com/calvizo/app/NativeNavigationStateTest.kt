/*
 * Exercises NativeNavigationState directly. navigate pushes nested routes and back returns the
 * previous route. A footer route such as historico starts a new stack over inicio, and
 * restrictAdministrative falls back to inicio when the owner changes.
 */
package br.com.calvizo.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeNavigationStateTest {
    @Test
    fun footerRouteStartsAFreshStackAndBackFallsToTheParent() {
        val navigation = NativeNavigationState()
        navigation.navigate("refined_criteria")
        navigation.navigate("refined_band_km")
        assertEquals("refined_criteria", navigation.back())
        // Navigating to a footer route drops refined_criteria from the stack, so the two backs
        // from diario reach historico and then inicio.
        navigation.navigate("historico")
        assertEquals("historico", navigation.current)
        navigation.navigate("diario")
        assertEquals("historico", navigation.back())
        assertEquals("inicio", navigation.back())
    }

    @Test
    fun administrativeRoutesAreDroppedWhenTheOwnerChanges() {
        val navigation = NativeNavigationState()
        navigation.restrictAdministrative("owner-a", administrator = true, checking = false)
        navigation.navigate("administrativo")
        // Only the owner changes between the two calls, and administrator stays true. Even so, the
        // current route must drop from administrativo to inicio.
        navigation.restrictAdministrative("owner-b", administrator = true, checking = false)
        assertEquals("inicio", navigation.current)
    }
}
