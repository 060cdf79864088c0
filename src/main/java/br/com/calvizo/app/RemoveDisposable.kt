/*
 * Runs the optional removal callback on disposal. A null callback makes disposal do nothing.
 */
package br.com.calvizo.app

import androidx.compose.runtime.DisposableEffectResult

private class RemoveDisposable(private val remove: (() -> Unit)?) : DisposableEffectResult {
    override fun dispose() {
        remove?.invoke()
    }
}
