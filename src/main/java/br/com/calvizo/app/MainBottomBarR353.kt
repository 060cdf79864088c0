/*
 * Draws a four-tab bottom navigation bar and reports taps by passing the chosen tab key to
 * onNavigate. The incoming page is reduced to a tab key by NativeNavigationRules.tab and compared
 * with each entry's key to find the active tab. That tab gets an aluminiumPlate background, white
 * text and a bold label. Labels switch between Portuguese and English through the english flag.
 */
package br.com.calvizo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assessment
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun MainBottomBarR353(
    page: String,
    dark: Boolean,
    palette: String,
    aluminiumEnabled: Boolean = true,
    english: Boolean = false,
    onNavigate: (String) -> Unit,
) {
    // Returns en when english is true, otherwise pt, so each tab label is picked once per
    // composition.
    fun localized(pt: String, en: String) = if (english) en else pt

    // Only this normalized key is compared with the tab keys below; for example, if it yields
    // "resumo", the second entry is active and the rest are drawn inactive.
    val normalizedPage = NativeNavigationRules.tab(page)
    val surfaceColor = MaterialTheme.colorScheme.surface
    val activePalette = palette

    // Modifier order matters here: the background and optional plate come before
    // windowInsetsPadding. The surface therefore extends under the system navigation bar while the
    // tabs are pushed above it.
    Column(
        modifier = Modifier
            .testTag("main-bottom-bar")
            .background(surfaceColor)
            .then(if (aluminiumEnabled) Modifier.aluminiumPlate(dark, 0f, 0f, palette = activePalette) else Modifier)
            .windowInsetsPadding(WindowInsets.navigationBars),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Draws a 1.dp line in the outline variant colour along the top edge, separating the bar
        // from the content above it.
        HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant)

        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 6.dp, top = 10.dp, end = 6.dp, bottom = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The order of this list is load-bearing: the index chooses the icon below, and index
            // 1 takes the vector-icon branch. Reordering entries without updating both places
            // would pair labels with the wrong icons. Each target key goes to onNavigate and into
            // the test tags.
            listOf(
                "inicio" to localized("Início", "Home"),
                "resumo" to localized("Resumo", "Summary"),
                "historico" to localized("Carteira", "Wallet"),
                "conta_menu" to localized("Usuário", "User"),
            ).forEachIndexed { index, (target, label) ->
                val active = normalizedPage == target
                // The active tab always gets a plate drawn with dark set to true, so white stays
                // readable on it. Inactive tabs sit on the bar surface and use onSurfaceVariant.
                val labelColor = if (active) Color.White else MaterialTheme.colorScheme.onSurfaceVariant

                // weight(1f) splits the row width evenly among the four tabs. Clipping before the
                // plate rounds its 13.dp corners. Because padding is applied last, it falls inside
                // the selectable area, so the whole rounded cell responds to taps.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .testTag("main-nav-$target")
                        .clip(RoundedCornerShape(13.dp))
                        .then(
                            if (active) {
                                Modifier.aluminiumPlate(true, 13f, 0f, palette = activePalette, flat = false)
                            } else {
                                Modifier
                            }
                        )
                        .selectable(
                            selected = active,
                            role = Role.Tab,
                            onClick = { onNavigate(target) },
                        )
                        .padding(horizontal = 1.dp, vertical = 7.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The summary tab uses a vector icon; the others use drawable resources.
                    if (index == 1) {
                        // contentDescription is null because the Text in the same selectable cell
                        // already names the tab.
                        Icon(
                            imageVector = Icons.Outlined.Assessment,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp).testTag("main-nav-icon-$target"),
                            tint = labelColor,
                        )
                    } else {
                        // Only indices 0, 2 and 3 reach this branch, so each of those tabs reads
                        // its drawable from this list by position.
                        Icon(
                            painter = painterResource(
                                listOf(
                                    R.drawable.ic_visual_layout_grid,
                                    R.drawable.ic_visual_history,
                                    R.drawable.ic_visual_wallet,
                                    R.drawable.ic_visual_circle_user_round,
                                )[index]
                            ),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp).testTag("main-nav-icon-$target"),
                            tint = labelColor,
                        )
                    }
                    // The label is limited to one unwrapped line and ends with an ellipsis, so a
                    // long translation cannot grow the bar's height.
                    Text(
                        text = label,
                        modifier = Modifier.testTag("main-nav-label-$target"),
                        color = labelColor,
                        fontSize = 11.sp,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                        lineHeight = 15.sp,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
