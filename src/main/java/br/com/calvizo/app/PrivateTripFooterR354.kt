/*
 * Draws a four-tab bottom navigation bar and reports taps by passing the tapped tab's route string
 * to onNavigate. The palette and dark flags choose its colors, and english chooses the label
 * language. Three parallel lists supply each tab's route, label and icon by shared index. Every
 * tab is built with selected = false, so the bar never marks a current tab.
 */
package br.com.calvizo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PrivateTripFooterR354(
    dark: Boolean,
    palette: String,
    english: Boolean = false,
    onNavigate: (String) -> Unit
) {
    // Only the exact string "sophistication" selects the fixed colors; any other value, including
    // an empty one, uses the theme's color scheme roles.
    val css = palette == "sophistication"
    val surface = if (css) Color(if (dark) 0xFF33271F else 0xFFF3E9E1) else MaterialTheme.colorScheme.surfaceVariant
    val ink = if (css) Color(if (dark) 0xFFC7BBAE else 0xFF67574B) else MaterialTheme.colorScheme.onSurfaceVariant
    val line = if (css) Color(if (dark) 0xFF55483D else 0xFFD9CCC0) else MaterialTheme.colorScheme.outline
    // Routes, labels and icons are read by the same index i, so they must keep equal length and
    // matching order. For example, i = 2 gives "historico", "Wallet" or "Carteira", and the wallet
    // icon. A shorter labels or icons list would throw when indexed.
    val routes = listOf("inicio", "resumo", "historico", "conta_menu")
    val labels = if (english) listOf("Home", "Summary", "Wallet", "User") else listOf("Início", "Resumo", "Carteira", "Usuário")
    val icons = listOf(R.drawable.ic_visual_layout_grid, R.drawable.ic_r351_chart_no_axes_combined, R.drawable.ic_visual_wallet, R.drawable.ic_visual_circle_user_round)
    // Background comes before the navigation-bar inset padding, so the surface color also fills
    // the area behind the system bar.
    Column(Modifier.fillMaxWidth().testTag("main-bottom-bar").background(surface).windowInsetsPadding(WindowInsets.navigationBars), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        HorizontalDivider(thickness = 1.dp, color = line)
        Row(Modifier.fillMaxWidth().padding(start = 6.dp, top = 10.dp, end = 6.dp, bottom = 13.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
            // weight(1f) gives each tab an equal share of the row width left after 12dp of side
            // padding and three 2dp gaps. The clip placed before selectable bounds the touch
            // feedback to the rounded shape.
            routes.forEachIndexed { i, s ->
                Column(
                    Modifier.weight(1f).heightIn(min = 56.dp).testTag("main-nav-$s").clip(RoundedCornerShape(13.dp)).selectable(selected = false, role = Role.Tab) { onNavigate(s) }.padding(horizontal = 1.dp, vertical = 7.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The icon has no content description of its own; the label below names the
                    // tab.
                    Icon(painterResource(icons[i]), null, Modifier.size(20.dp).testTag("main-nav-icon-$s"), tint = ink)
                    // softWrap = false and maxLines = 1 keep each label on a single line.
                    Text(labels[i], Modifier.testTag("main-nav-label-$s"), color = ink, fontSize = 11.sp, lineHeight = 15.95.sp, fontWeight = FontWeight.Normal, softWrap = false, maxLines = 1)
                }
            }
        }
    }
}
