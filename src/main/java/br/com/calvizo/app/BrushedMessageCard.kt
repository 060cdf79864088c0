/*
 * Renders a message card from a JSON object, reading "title", "body" and an optional
 * "appearance.theme" name that is looked up among approved backgrounds. When a theme is found, the
 * card gets a gradient fill, faint horizontal lines and a tinted border; when none is found, it
 * gets no decoration. An optional image fills the card behind the text, and the text column then
 * gets a nearly opaque white backdrop.
 */
package br.com.calvizo.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun BrushedMessageCard(content: JSONObject, image: ImageBitmap? = null) {
    // A missing "appearance" object gives null through the safe call, so find receives null rather
    // than throwing.
    val background = ApprovedMessageBackgrounds.find(content.optJSONObject("appearance")?.optString("theme"))
    val shape = RoundedCornerShape(12.dp)
    val decoration = background?.let { theme ->
        Modifier
            .clip(shape)
            .background(Brush.linearGradient(theme.gradient.map(::Color)), shape)
            .drawBehind {
                // Faint horizontal lines every 3dp give the brushed look
                var y = 0f
                // Lines start at y=0 and step by 3dp, so a 30dp-tall card gets lines at 0, 3, …,
                // 27dp, ten in all.
                while (y < size.height) {
                    drawLine(Color(theme.ink).copy(alpha = 0.035f), Offset(0f, y), Offset(size.width, y), 0.4.dp.toPx())
                    y += 3.dp.toPx()
                }
            }
            .border(1.dp, Color(theme.ink).copy(alpha = 0.18f), shape)
    } ?: Modifier
    // Clipping here as well keeps the image rounded even when no theme matched and the decoration
    // is the bare Modifier.
    Box(Modifier.fillMaxWidth().clip(shape).then(decoration), contentAlignment = Alignment.TopStart) {
        if (image != null) Image(image, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        Column(
            Modifier
                .fillMaxWidth()
                .then(if (image != null) Modifier.background(Color.White.copy(alpha = 0.94f)) else Modifier)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Text colour goes by priority: a fixed colour when an image sits under the white
            // backdrop, then the theme ink, then the Material onSurface colour.
            val ink = if (image != null) Color(0xFF142E25) else background?.let { Color(it.ink) } ?: MaterialTheme.colorScheme.onSurface
            DriveMaxBrandWordmarkR320()
            Text(content.optString("title"), color = ink, style = MaterialTheme.typography.titleMedium)
            Text(content.optString("body"), color = ink, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
