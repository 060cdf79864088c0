/*
 * Keeps a Compose-observable stack of route keys whose last entry is the shown page; navigate
 * pushes, truncates back to an earlier entry, or resets on footer routes, and back pops or swaps a
 * lone entry for its parent, so the stack is never empty. restrictAdministrative hands the stack
 * to AdministrativeNavigationPolicy along with whether the owner changed since the previous call.
 * The Saver stores only route keys and rebuilds by replaying navigate.
 */
package br.com.calvizo.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import kotlin.reflect.KProperty

/**
 * Navegação nativa com rotas empilhadas.
 */
class NativeNavigationState(initial: String = "inicio") {
    private var routesState by mutableStateOf(listOf(initial.ifBlank { "inicio" }))
    private var observedOwner: String? = null
    /**
     * Separate flag so a first call with a null owner is not mistaken for an owner change.
     */
    private var ownerObserved = false

    private var routes: List<String>
        get() = routesState
        set(value) { routesState = value }

    val current: String get() = routes.last()

    fun restrictAdministrative(owner: String?, administrator: Boolean, checking: Boolean) {
        // The first call never counts as a change.
        val ownerChanged = ownerObserved && owner != observedOwner
        observedOwner = owner
        ownerObserved = true
        routes = AdministrativeNavigationPolicy.restrict(routes, ownerChanged, administrator, checking)
    }

    fun navigate(destination: String) {
        val clean = destination.ifBlank { return }
        if (clean == current) return
        // Footer routes start a fresh single-entry stack.
        if (clean in footerRoutes) {
            routes = listOf(clean)
            return
        }
        // Revisiting a stacked route truncates after it, e.g. [inicio, a, b] navigating to a gives
        // [inicio, a].
        val existing = routes.indexOf(clean)
        routes = if (existing >= 0) {
            routes.take(existing + 1)
        } else {
            (routes + clean).takeLast(MAX_ROUTES)
        }
    }

    fun back(fallbackParent: String? = null): String {
        // A lone entry is replaced, not removed; at "inicio" with no fallback it stays "inicio".
        routes = if (routes.size > 1) routes.dropLast(1) else listOf(fallbackParent ?: NativeNavigationRules.parent(current))
        return current
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): String = current

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
        navigate(value)
    }

    companion object {
        private const val MAX_ROUTES = 40
        private val footerRoutes = CompactMenuCatalog.footer.toSet()

        // Guarda apenas as rotas; nunca resposta/nota/texto digitado.
        val Saver = listSaver<NativeNavigationState, String>(
            save = { it.routes },
            restore = { saved ->
                val cleaned = saved.filter { it.isNotBlank() }.takeLast(MAX_ROUTES)
                NativeNavigationState(cleaned.firstOrNull() ?: "inicio").also { state ->
                    cleaned.drop(1).forEach(state::navigate)
                }
            },
        )
    }
}
