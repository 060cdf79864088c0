/*
 * Marks the app as started with FloatingHubOwnAppVisibilityR325 while this composable's lifecycle
 * is at least STARTED, and as stopped otherwise. A fresh token for each effect keeps the calls
 * from separate instances apart.
 */
package br.com.calvizo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun CaptureCatalogueHubPresence() {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val token = Any()
        fun sync() {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                FloatingHubOwnAppVisibilityR325.started(token)
            } else {
                FloatingHubOwnAppVisibilityR325.stopped(token)
            }
        }
        val observer = LifecycleEventObserver { _, _ -> sync() }
        lifecycle.addObserver(observer)
        // Sets the state at once rather than waiting for the next lifecycle event.
        sync()
        onDispose {
            lifecycle.removeObserver(observer)
            // Stopping on dispose keeps the token from staying started after the composable leaves
            // composition.
            FloatingHubOwnAppVisibilityR325.stopped(token)
        }
    }
}
