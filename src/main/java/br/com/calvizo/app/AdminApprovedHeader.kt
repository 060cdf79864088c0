/*
 * Draws the admin screen header: a card with the brand wordmark, an "Administrativo" label, a menu
 * toggle button and an optional back button, followed by a localized greeting and a divider under
 * the card. The toggle button runs a horizontal squeeze animation held in a remembered Animatable,
 * and it calls the caller's onToggleMenu only after that animation finishes. An isAnimating flag
 * drops any taps that arrive while the animation runs. menuExpanded only chooses the button's
 * accessibility description, because the header keeps no open or closed state of its own.
 */
package br.com.calvizo.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ViewSidebar
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun AdminApprovedHeader(
    menuExpanded: Boolean,
    onToggleMenu: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val scaleX = remember { Animatable(1f) }
    // This flag guards toggleMenu against re-entry. It is cleared in a finally block, so a
    // cancelled animation cannot leave the button locked.
    var isAnimating by remember { mutableStateOf(false) }

    fun toggleMenu() {
        // Taps that arrive during an animation are ignored completely, including the click sound.
        if (isAnimating) return
        InterfaceSound.play(context)
        // When system animators are disabled, for example when the animator duration scale is
        // zero, the menu toggles at once without the scale effect and isAnimating stays false.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            onToggleMenu()
            return
        }

        isAnimating = true
        // O menu só alterna depois do efeito de compressão do botão.
        scope.launch {
            try {
                // The three steps take 550 ms in total. The button shrinks to 84% width over 245
                // ms, overshoots to 102.5% over 195 ms, then settles back to 100% over 110 ms.
                scaleX.animateTo(0.84f, animationSpec = tween(durationMillis = 245))
                scaleX.animateTo(1.025f, animationSpec = tween(durationMillis = 195))
                scaleX.animateTo(1f, animationSpec = tween(durationMillis = 110))
                // This call is skipped if the coroutine is cancelled mid-animation, because
                // animateTo then throws. The finally block still resets the flag.
                onToggleMenu()
            } finally {
                isAnimating = false
            }
        }
    }

    AluminiumCard(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("admin-approved-header")
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    DriveMaxBrandWordmarkR320()
                    Text(
                        text = "Administrativo",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                OutlinedIconButton(
                    onClick = ::toggleMenu,
                    modifier = Modifier
                        .size(44.dp)
                        .graphicsLayer {
                            // Reading the Animatable inside graphicsLayer applies each frame in
                            // the draw layer. Only the width scales, so the button's height and
                            // its layout size stay fixed.
                            this.scaleX = scaleX.value
                        },
                    shape = RoundedCornerShape(9.dp),
                    colors = IconButtonDefaults.outlinedIconButtonColors(
                        containerColor = colors.surface,
                        contentColor = colors.onSurface
                    ),
                    border = BorderStroke(1.dp, colors.outlineVariant)
                ) {
                    Icon(
                        imageVector = Icons.Outlined.ViewSidebar,
                        contentDescription = if (menuExpanded) {
                            "Recolher menu administrativo"
                        } else {
                            "Expandir menu administrativo"
                        },
                        modifier = Modifier.size(17.dp)
                    )
                }

                // The back button is shown only when some ancestor provides a non-null value for
                // LocalPageBackR375.
                LocalPageBackR375.current?.let { back ->
                    PageBackButtonR375(back)
                }
            }

            Text(
                text = if (LocalAppLanguage.current == "en") {
                    "Hello, administrator"
                } else {
                    "Olá, administrador"
                },
                modifier = Modifier.padding(start = 43.dp),
                color = colors.onSurfaceVariant,
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
    // The divider sits outside the card, directly after it in the caller's layout, rather than
    // inside the card's Column.
    HorizontalDivider(color = colors.outlineVariant)
}
