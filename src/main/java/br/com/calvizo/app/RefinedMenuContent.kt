/*
 * Renders one menu entry as a full-width outlined button. Its row holds an icon, a one-line label,
 * and optional premium, saved and chevron marks. All inputs come in through the constructor and
 * are drawn when the instance is invoked as a composable. A click goes to activate, which receives
 * the shared moving state and the width animatable. The button's horizontal scale follows that
 * animatable, and while moving is true the button also stays drawn as selected.
 */
package br.com.calvizo.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class RefinedMenuContent(
    private val moving: androidx.compose.runtime.MutableState<Boolean>,
    private val enabled: Boolean,
    private val onClick: (() -> Unit)?,
    private val modifier: Modifier,
    private val width: Animatable<Float, AnimationVector1D>,
    private val selected: Boolean,
    private val expanded: Boolean?,
    private val animateHome: Boolean,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val level: MenuLevel,
    private val menuMetal: AluminiumMode,
    private val compactTile: Boolean,
    private val label: String,
    private val fullLabel: String,
    private val premium: Boolean,
    private val completed: Boolean,
    private val brandIcon: Int?,
    private val icon: ImageVector,
    private val chrome: MenuChrome?,
    private val height: Dp,
    private val semanticsModifier: Modifier,
) {
    @Composable
    operator fun invoke() {
        // A missing handler disables the button even when enabled is true.
        val clickEnabled = enabled && onClick != null
        // The scaleX lambda reads width.value inside graphicsLayer, so animating width rescales
        // the button as it is drawn. The button counts as selected if any of these holds: selected
        // is true, expanded is exactly true (null or false do not count), or a move is pending.
        DriveMaxOutlinedButton(
            onClick = {
                activate(
                    animateHome = animateHome,
                    onClick = onClick,
                    scope = scope,
                    pending = moving,
                    scale = width,
                )
            },
            modifier = modifier
                .fillMaxWidth()
                .heightIn(min = height)
                .then(semanticsModifier)
                .graphicsLayer { scaleX = width.value },
            enabled = clickEnabled,
            selected = selected || expanded == true || moving.value,
            shape = RoundedCornerShape(16.dp),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
            menuLevel = level,
        ) {
            // A non-null brandIcon is a painter resource and takes precedence over icon. Both
            // branches use the same 20dp size and test tag, so tests find the icon either way.
            if (brandIcon != null) {
                Icon(
                    painterResource(brandIcon),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp).testTag("refined-menu-icon"),
                )
            } else {
                Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp).testTag("refined-menu-icon"))
            }
            Spacer(Modifier.width(6.dp))
            // Uses the chrome text style when present and labelLarge otherwise, but in both cases
            // forces 13sp size and 18sp line height.
            Text(
                label,
                modifier = Modifier.weight(1f).clearAndSetSemantics {
                    // Replaces the label's semantics with fullLabel, so screen readers get the
                    // whole text even when the visible label is ellipsized to one line.
                    text = AnnotatedString(fullLabel)
                },
                style = (chrome?.textStyle ?: MaterialTheme.typography.labelLarge).copy(
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                ),
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
            // The premium star and the saved mark each get their own 4dp spacer, so both can
            // appear side by side.
            if (premium) {
                Spacer(Modifier.width(4.dp))
                PremiumStar()
            }
            if (completed) {
                Spacer(Modifier.width(4.dp))
                // Any language value other than "en" gets the Portuguese description.
                val language = LocalAppLanguage.current
                // The boolean passed to savedMark is true for primary-level entries or when the
                // menu metal is dark.
                Icon(
                    Icons.Outlined.CheckCircle,
                    contentDescription = if (language == "en") "Saved settings" else "Dados salvos",
                    modifier = Modifier.size(16.dp),
                    tint = Color(ImpulsoIdentityR313.savedMark(level == MenuLevel.PRIMARY || menuMetal.dark)),
                )
            }
            // Back/forward entries show no trailing chevron unless they expand.
            if (!compactTile && (expanded != null || (icon != Icons.Outlined.ArrowBack && icon != Icons.Outlined.ArrowForward))) {
                // Compact tiles never show a chevron. For example, an ArrowBack entry with
                // expanded null shows none, while the same entry with expanded false shows
                // ChevronRight.
                Spacer(Modifier.width(4.dp))
                Icon(
                    imageVector = when (expanded) {
                        // Only expanded == true shows ExpandLess; false and null both fall to
                        // ChevronRight.
                        true -> Icons.Outlined.ExpandLess
                        else -> Icons.Outlined.ChevronRight
                    },
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
    }
}
