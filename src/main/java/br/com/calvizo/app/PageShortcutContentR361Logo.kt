/*
 * Wraps the page shortcut logo in a 70 dp white circular Surface with a 6 dp shadow and hands
 * every constructor value, unchanged and in declaration order, to PageShortcutLogoContent, which
 * is drawn inside it; calling the instance like a function emits the composable.
 */
package br.com.calvizo.app

import android.view.View
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/**
 * The MutableState handles are passed on as the same objects, so any write made to them inside the
 * content is seen by whoever created them.
 */
internal class PageShortcutContentR361Logo(
    private val lease: PageShortcutLeaseR361,
    private val windowFocused: MutableState<Boolean>,
    private val rootView: View?,
    private val open: MutableState<Boolean>,
    private val label: String,
    private val en: Boolean,
    private val iconPx: Int,
    private val margin: Int,
    private val top: Int,
    private val bottom: Int,
    private val wantedWidthPx: Int,
    private val wantedHeightPx: Int,
    private val floatingWindow: Boolean,
    private val last: Array<IntOffset>,
    private val gap: Int,
    private val initialY: Int,
    private val density: Density,
    private val dragging: MutableState<Boolean>,
    private val requested: MutableState<IntOffset?>,
    private val viewport: MutableState<IntSize>,
    private val inlineParent: MutableState<IntSize>,
    private val recording: Boolean
) {
    @Composable
    operator fun invoke() {
        // UI tests can locate the icon by this tag; changing the string breaks any lookup that
        // uses it.
        Surface(
            modifier = Modifier
                .size(70.dp)
                .testTag("page-shortcut-r361-icon"),
            shape = CircleShape,
            color = Color.White,
            shadowElevation = 6.dp
        ) {
            // Arguments are positional, so their order must match the callee's parameters; iconPx
            // through wantedHeightPx are all Int, so swapping two of them would still compile.
            PageShortcutLogoContent(
                lease,
                windowFocused,
                rootView,
                open,
                label,
                en,
                iconPx,
                margin,
                top,
                bottom,
                wantedWidthPx,
                wantedHeightPx,
                floatingWindow,
                last,
                gap,
                initialY,
                density,
                dragging,
                requested,
                viewport,
                inlineParent,
                recording
            )
        }
    }
}
