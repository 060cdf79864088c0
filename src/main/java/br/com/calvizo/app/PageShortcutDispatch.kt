/*
 * Packs the shortcut dispatch state into a plain (String) -> Unit callback. Each call forwards the
 * action id to dispatchShortcut.
 */
package br.com.calvizo.app

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class PageShortcutDispatch(
    private val lease: PageShortcutLeaseR361,
    private val rootView: View,
    private val open: MutableState<Boolean>,
    private val windowFocused: MutableState<Boolean>,
    private val latest: State<List<PageShortcutActionR361>>
) : (String) -> Unit {
    override fun invoke(id: String) {
        dispatchShortcut(lease, rootView, open, windowFocused, latest, id)
    }
}
