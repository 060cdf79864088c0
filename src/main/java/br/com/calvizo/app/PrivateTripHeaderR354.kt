/*
 * Draws a full-width header bar with a logo on the left, the caller's notifications slot, an
 * optional back button, and a 1dp divider underneath. Colors come from the Material color scheme
 * unless palette is "sophistication", in which case fixed colors are chosen by the dark flag.
 */
package br.com.calvizo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun PrivateTripHeaderR354(
    dark: Boolean,
    palette: String,
    notifications: @Composable () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // For example, palette "sophistication" with dark true takes the first constant and dark false
    // takes the second; any other palette string uses the theme's surface.
    val surface = if (palette == "sophistication") Color(if (dark) 0xFF221E19L else 0xFFFFFDFAL) else colors.surface
    val line = if (palette == "sophistication") Color(if (dark) 0xFF55483DL else 0xFFD9CCC0L) else colors.outline
    val muted = if (palette == "sophistication") Color(if (dark) 0xFFC7BBAEL else 0xFF67574BL) else colors.onSurfaceVariant
    Column(
        modifier = Modifier.fillMaxWidth().background(surface).testTag("trip-header-r354")
    ) {
        Row(Modifier.fillMaxWidth().height(69.dp).padding(horizontal = 20.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The weight(1f) box takes up all leftover width, which pushes the notifications and
            // back button to the end of the row.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The background is applied before the padding, so the white rounded backing fills
                // the whole capped area and the logo sits 3dp inside it.
                Image(painterResource(R.drawable.drivemax_logo_horizontal), "DriveMax", Modifier.widthIn(max = 174.dp).height(41.dp).testTag("trip-wordmark-r354").background(Color.White, RoundedCornerShape(5.dp)).padding(3.dp), contentScale = ContentScale.Fit)
            }
            // Content in the slot that sets no color of its own gets the muted color.
            CompositionLocalProvider(LocalContentColor provides muted) { notifications() }
            // The back button appears only when the composition local holds a non-null value.
            LocalPageBackR375.current?.let { PageBackButtonR375(it) }
        }
        // A Spacer with a background works as a 1dp divider in the line color.
        Spacer(Modifier.fillMaxWidth().height(1.dp).background(line))
    }
}
