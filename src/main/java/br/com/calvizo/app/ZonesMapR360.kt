/*
 * Hosts a ZonesMapViewR360 in Compose. The view is created once per context and lifecycle, and its
 * callbacks go through rememberUpdatedState, so the newest lambdas run without the view being
 * rebuilt. Each recomposition pushes zones, selection, mode, language, colors and device cell into
 * the view through update. A lifecycle observer maps resume to map.resume, pause and stop to
 * map.pause, and destroy to map.close. Disposing the effect removes the observer and closes the
 * view.
 */
package br.com.calvizo.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
internal fun ZonesMapR360(
    zones: List<ZonesRulesR346.Zone>,
    selected: ZonesRulesR346.Cell?,
    orders: Boolean,
    en: Boolean,
    modifier: Modifier,
    onSelected: (ZonesRulesR346.Cell) -> Unit,
    onLoaded: (Boolean) -> Unit,
    deviceCell: ZonesRulesR346.Cell? = null
) {
    val context = LocalContext.current
    val currentLoaded by rememberUpdatedState(onLoaded)
    val currentSelected by rememberUpdatedState(onSelected)
    val colors = zonesColorsR360()
    val owner = LocalLifecycleOwner.current.lifecycle
    val map = remember(context, owner) {
        // The lambdas read the delegated state at call time, so a recomposed onLoaded or
        // onSelected is used by this same view.
        ZonesMapViewR360(context, { ok -> currentLoaded(ok) }, { cell -> currentSelected(cell) })
    }
    DisposableEffect(map, owner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> map.resume()
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> map.pause()
                Lifecycle.Event.ON_DESTROY -> map.close()
                else -> Unit
            }
        }
        owner.addObserver(observer)
        // Brings the map in line with the current state right away. resume and pause skip MapView
        // steps already taken, so a repeat call from the observer does not start or stop it twice.
        if (owner.currentState.isAtLeast(Lifecycle.State.RESUMED)) map.resume() else map.pause()
        onDispose { owner.removeObserver(observer); map.close() }
    }
    AndroidView(
        factory = { map },
        modifier = modifier,
        update = { it.update(zones, selected, orders, en, colors, deviceCell) }
    )
}
