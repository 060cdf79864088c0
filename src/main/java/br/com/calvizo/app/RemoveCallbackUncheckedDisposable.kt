/*
 * Non-null variant that always runs the cleanup callback when the effect is disposed.
 */
package br.com.calvizo.app

import androidx.compose.runtime.DisposableEffectResult

internal class RemoveCallbackUncheckedDisposable(private val onRemove: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        onRemove()
    }
}
