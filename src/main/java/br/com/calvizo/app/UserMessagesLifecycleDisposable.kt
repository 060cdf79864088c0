/*
 * Cleanup for a lifecycle-bound effect: on dispose it detaches the observer when a lifecycle
 * exists, then always resets the shared result state to null.
 */
package br.com.calvizo.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class UserMessagesLifecycleDisposable<T>(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
    private val resultState: MutableState<T?>
) : DisposableEffectResult {
    override fun dispose() {
        if (lifecycle != null) {
            lifecycle.removeObserver(observer)
        }
        resultState.value = null
    }
}
