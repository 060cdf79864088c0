/*
 * Renders the notifications bell inside a Box as an icon sized to iconSize, with a localized
 * content description, whose rotation follows an animated angle. A painter passed by the caller is
 * drawn when present. Otherwise the outlined icon shows whether the unread set has entries.
 */
package br.com.calvizo.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Dp

// Picks the English or the Portuguese label.
private fun userMessagesBellText(en: Boolean, pt: String, english: String) = if (en) english else pt

@Composable
fun BoxScope.UserMessagesBellBadgeContent(
    iconPainter: Painter?,
    en: Boolean,
    iconSize: Dp,
    unread: Set<String>,
    angle: Animatable<Float, AnimationVector1D>
) {
    val modifier = Modifier.size(iconSize)
    // Swings the bell around a pivot near its top edge
    val obj = remember<GraphicsLayerScope.() -> Unit>(angle) {
        {
            // Reading angle.value inside the layer block rather than in the composable body lets
            // the rotation follow the animation at the layer stage without recomposing this
            // function.
            val angleValue = angle.value
            rotationZ = angleValue
            transformOrigin = TransformOrigin(0.5f, 0.2f)
        }
    }
    val graphicsModifier = modifier.graphicsLayer(obj)
    // A supplied painter takes precedence, so unread is ignored in that case and the icon never
    // switches.
    if (iconPainter != null) {
        Icon(iconPainter, userMessagesBellText(en, "Abrir avisos", "Open notifications"), graphicsModifier)
        return
    }
    // Any entry in unread shows the active bell, and an empty set shows the plain one.
    val icon = if (unread.isNotEmpty()) Icons.Outlined.NotificationsActive else Icons.Outlined.NotificationsNone
    Icon(icon, userMessagesBellText(en, "Abrir avisos", "Open notifications"), graphicsModifier)
}
