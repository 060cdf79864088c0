/*
 * Undoes an effect's setup on disposal: it stops receiving lifecycle events, then disables motion
 * on the floating brand view and closes it.
 */
package br.com.calvizo.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class BrandViewDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val view: DriveMaxFloatingBrandView
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        view.motionAllowed(false)
        view.close()
    }
}
