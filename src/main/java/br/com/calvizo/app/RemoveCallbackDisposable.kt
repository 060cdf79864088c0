/*
 * Runs an optional cleanup callback on disposal; a null callback does nothing.
 */
package br.com.calvizo.app

import androidx.compose.runtime.DisposableEffectResult

internal class RemoveCallbackDisposable(private val onRemove: (() -> Unit)?) : DisposableEffectResult {
    override fun dispose() {
        onRemove?.invoke()
    }
}
