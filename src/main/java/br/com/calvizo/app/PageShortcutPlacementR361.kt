/*
 * Draws the shortcut bubble with its brand mark, announced to accessibility as a button whose
 * state follows the shared open flag. Drags write an offset into requested and set dragging while
 * a gesture runs; taps flip open only when the lease is active and the window has focus.
 */
package br.com.calvizo.app

import android.view.View
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

/**
 * The shortcut bubble inside its circle: a tap opens or closes the menu (while the lease is active
 * and the window focused), a drag moves the bubble. In a floating window the providers keep it
 * inside the window; inline, the offset is taken from the bubble's resting place.
 */
@Composable
internal fun PageShortcutLogoContent(
    lease: PageShortcutLeaseR361,
    windowFocused: MutableState<Boolean>,
    rootView: View?,
    open: MutableState<Boolean>,
    label: String,
    en: Boolean,
    iconPx: Int,
    margin: Int,
    top: Int,
    bottom: Int,
    wantedWidthPx: Int,
    wantedHeightPx: Int,
    floatingWindow: Boolean,
    last: Array<IntOffset>,
    gap: Int,
    initialY: Int,
    density: Density,
    dragging: MutableState<Boolean>,
    requested: MutableState<IntOffset?>,
    viewport: MutableState<IntSize>,
    inlineParent: MutableState<IntSize>,
    recording: Boolean
) {
    Box(
        Modifier.fillMaxSize()
            .semantics {
                contentDescription = label
                stateDescription = if (open.value) (if (en) "Open" else "Aberto") else (if (en) "Closed" else "Fechado")
            }
            .pointerInput(lease, floatingWindow) {
                // Keyed on lease and floatingWindow, so the drag detector restarts when either
                // changes; dragging is reset on both end and cancel.
                detectDragGestures(
                    onDragStart = { dragging.value = true },
                    onDragEnd = { dragging.value = false },
                    onDragCancel = { dragging.value = false }
                ) { change, amount ->
                    change.consume()
                    // Each drag step adds onto the last requested offset; the first step starts
                    // from last[0] in a floating window, else from zero. Example: requested null,
                    // floating, last[0] = (40, 100), drag (3.6, -2.2) gives (44, 98).
                    val from = requested.value ?: if (floatingWindow) last[0] else IntOffset.Zero
                    requested.value = IntOffset(from.x + amount.x.roundToInt(), from.y + amount.y.roundToInt())
                }
            }
            .clickable(role = Role.Button) {
                // A null rootView counts as focused, because null != false is true.
                if (lease.active && windowFocused.value && rootView?.hasWindowFocus() != false) open.value = !open.value
            },
        contentAlignment = Alignment.Center
    ) { PageShortcutBrandR361(recording) }
}
