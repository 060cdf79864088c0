package br.com.calvizo.app

import android.view.View
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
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
                detectDragGestures(
                    onDragStart = { dragging.value = true },
                    onDragEnd = { dragging.value = false },
                    onDragCancel = { dragging.value = false }
                ) { change, amount ->
                    change.consume()
                    val from = requested.value ?: if (floatingWindow) last[0] else IntOffset.Zero
                    requested.value = IntOffset(from.x + amount.x.roundToInt(), from.y + amount.y.roundToInt())
                }
            }
            .clickable(role = Role.Button) {
                if (lease.active && windowFocused.value && rootView?.hasWindowFocus() != false) open.value = !open.value
            },
        contentAlignment = Alignment.Center
    ) { PageShortcutBrandR361(recording) }
}

/** Places the floating bubble, records the window size and the last place it was drawn at. */
internal class PageShortcutIconProvider(
    private val viewport: MutableState<IntSize>,
    private val iconSize: Int,
    private val margin: Int,
    private val gap: Int,
    private val top: Int,
    private val bottom: Int,
    private val defaultY: Int,
    private val panelWidthPx: Int,
    private val panelHeightPx: Int,
    private val requested: MutableState<IntOffset?>,
    private val open: MutableState<Boolean>,
    private val last: Array<IntOffset>
) : PopupPositionProvider {
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
        if (viewport.value != windowSize) viewport.value = windowSize
        val icon = place(iconSize, margin, gap, top, bottom, defaultY, panelWidthPx, panelHeightPx, requested, open, windowSize).icon
        last[0] = icon
        return icon
    }
}

/** Places the menu beside the bubble: the floating one, or the inline one at its window bounds. */
internal class PageShortcutMenuProvider(
    private val floatingWindow: Boolean,
    private val margin: Int,
    private val gap: Int,
    private val bottom: Int,
    private val iconSize: Int,
    private val top: Int,
    private val viewport: MutableState<IntSize>,
    private val defaultY: Int,
    private val panelWidthPx: Int,
    private val panelHeightPx: Int,
    private val requested: MutableState<IntOffset?>,
    private val open: MutableState<Boolean>,
    private val inlineBounds: MutableState<IntRect>
) : PopupPositionProvider {
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
        val window = viewport.value.takeIf { it.width > 0 && it.height > 0 } ?: windowSize
        val icon = if (floatingWindow) requested else mutableStateOf<IntOffset?>(inlineBounds.value.topLeft)
        return place(iconSize, margin, gap, top, bottom, defaultY, panelWidthPx, panelHeightPx, icon, open, window).menu
    }
}
