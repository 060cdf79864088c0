/*
 * Draws one page shortcut row: a vertical gradient plate from the palette's top and bottom colors,
 * with the glyph and title pushed to the end edge and tinted with the given color. The glyph and
 * label carry test tags keyed by the item id, so tests can find each row's parts.
 */
package br.com.calvizo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun PageShortcutItemContent(
    palette: FloatingHubPresentationR316.Palette,
    item: PageShortcutActionR361,
    color: Color,
    space: Dp,
    style: TextStyle
) {
    // fillMaxSize makes the row take the bounds the caller gives it. The 12.dp horizontal padding
    // keeps the content off the plate edges.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(palette.plateTop), Color(palette.plateBottom))))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End
    ) {
        Icon(
            item.icon,
            null,
            Modifier.size(20.dp).testTag("page-shortcut-r361-glyph-${item.id}"),
            tint = color
        )
        // The caller's space value sets the gap between glyph and label.
        Spacer(Modifier.width(space))
        // Single line that scrolls horizontally instead of wrapping
        Text(
            item.title,
            Modifier.weight(1f, fill = false).horizontalScroll(rememberScrollState())
                .testTag("page-shortcut-r361-label-${item.id}"),
            color = color,
            textAlign = TextAlign.End,
            softWrap = false,
            maxLines = 1,
            style = style
        )
    }
}
