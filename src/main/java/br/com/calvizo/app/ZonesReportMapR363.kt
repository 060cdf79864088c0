/*
 * Hosts a ZonesReportMapViewR363 in Compose, building it once per context and lifecycle, driving
 * its resume, pause and close from lifecycle events, and passing it the current report and dark
 * flag.
 */
package br.com.calvizo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun ZonesReportMapR363(report: ZonesReportR363.Report, modifier: Modifier = Modifier, onZoneSelected: (String) -> Unit = {}, onLoaded: (Boolean) -> Unit = {}) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The view is built once, so it calls through these holders to reach whichever callbacks the
    // latest composition passed.
    val callbackOnLoaded = rememberUpdatedState(onLoaded)
    val callbackOnZoneSelected = rememberUpdatedState(onZoneSelected)
    val dark = zonesColorsR360().dark
    val mapView = remember(context, lifecycle) { ZonesReportMapViewR363(context, { callbackOnLoaded.value(it) }, { callbackOnZoneSelected.value(it) }) }

    DisposableEffect(mapView, lifecycle) {
        val observer = LifecycleEventObserver { _, event: Lifecycle.Event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> mapView.resume()
                // Stopping also pauses, so the map stays paused until the next resume.
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> mapView.pause()
                Lifecycle.Event.ON_DESTROY -> mapView.close()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.resume()
        onDispose {
            lifecycle.removeObserver(observer)
            // Leaving composition closes the view even while the lifecycle is still active.
            mapView.close()
        }
    }

    // Keying on the instance recreates AndroidView whenever remember builds a new view, since its
    // factory runs only once.
    key(mapView) {
        AndroidView(
            factory = { mapView },
            modifier = modifier,
            update = { it.update(report, dark) },
        )
    }
}
