/*
 * Marks the page shortcut lease inactive when its composition effect is disposed.
 */
package br.com.calvizo.app

import androidx.compose.runtime.DisposableEffectResult

private class LeaseDisposable(private val lease: PageShortcutLeaseR361) : DisposableEffectResult {
    override fun dispose() {
        lease.active = false
    }
}
