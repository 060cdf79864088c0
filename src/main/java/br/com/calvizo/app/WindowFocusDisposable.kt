/*
 * Detaches a window focus listener when the effect is disposed.
 */
package br.com.calvizo.app

import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

private class WindowFocusDisposable(
    private val observer: ViewTreeObserver,
    private val listener: ViewTreeObserver.OnWindowFocusChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        // A ViewTreeObserver that is no longer alive throws on removal, so the isAlive check skips
        // it.
        if (observer.isAlive) observer.removeOnWindowFocusChangeListener(listener)
    }
}
