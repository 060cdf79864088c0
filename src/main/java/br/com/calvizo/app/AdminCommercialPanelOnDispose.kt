/*
 * Compose dispose result that runs the optional remove callback and does nothing when it is null.
 */
package br.com.calvizo.app

import androidx.compose.runtime.DisposableEffectResult

class AdminCommercialPanelOnDispose(private val remove: (() -> Unit)?) : DisposableEffectResult {
    override fun dispose() {
        remove?.invoke()
    }
}
