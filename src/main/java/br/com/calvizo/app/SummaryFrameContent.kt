/*
 * Builds a full-screen summary page as one column: a header row, a scrolling content area, then
 * the bottom navigation bar. When mode.enabled is true, the whole column is drawn over the
 * aluminium backdrop. The selected route is translated into a bottom bar key for highlighting. Bar
 * selections are translated back into app routes before they reach onNavigate.
 */
package br.com.calvizo.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * The caller's content is placed in a scrolling column. Passing notificationsSlot swaps out the
 * default bell button, and en is forwarded to the icons and the bar.
 */
@Composable
internal fun SummaryFrameContent(
    mode: AluminiumMode,
    selected: String,
    en: Boolean,
    onNavigate: (String) -> Unit,
    notificationsSlot: (@Composable () -> Unit)?,
    onNotifications: () -> Unit,
    onSettings: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(if (mode.enabled) Modifier.aluminiumBackdrop(mode.dark, mode.palette) else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp)
                .padding(top = 18.dp, bottom = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The weighted box takes all width the buttons leave free, so the logo sits at the
            // start and the buttons are pushed to the end.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                Box(
                    modifier = Modifier
                        .width(164.dp)
                        .background(Color.White, RoundedCornerShape(8.dp))
                        .padding(4.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The fixed ratio sizes the image from the box width. For example, 164dp minus
                    // 8dp of padding gives 156dp wide, so the height is 156 × 240 / 1000 =
                    // 37.44dp.
                    Image(
                        painter = painterResource(R.drawable.drivemax_r348_wordmark),
                        contentDescription = "DriveMax",
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(1000f / 240f),
                        contentScale = ContentScale.Fit
                    )
                }
            }
            // A non-null slot replaces the bell button entirely, so onNotifications is not wired
            // to anything in that case.
            if (notificationsSlot != null) {
                notificationsSlot()
            } else {
                IconButton(
                    onClick = onNotifications,
                    modifier = Modifier.size(44.dp).testTag("summary-notifications")
                ) {
                    SummaryBellIconR350(en = en)
                }
            }
            IconButton(
                onClick = onSettings,
                modifier = Modifier.size(44.dp).testTag("summary-settings")
            ) {
                SummarySettingsIconR350(en = en)
            }
            // The back button appears only when LocalPageBackR375 supplies a non-null callback.
            LocalPageBackR375.current?.let { onBack -> PageBackButtonR375(onBack) }
        }
        // weight(1f) gives this column only the height left after the header and bottom bar. That
        // keeps the bar pinned at the bottom while the content scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 14.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }
        // Translate between app routes and the bottom bar's item keys
        val navItem = when (selected) {
            "home" -> "inicio"
            "wallet" -> "historico"
            "user" -> "conta_menu"
            else -> "resumo"
        }
        // Keying remember on onNavigate reuses one lambda until the callback changes. Any key
        // other than the three listed, including "resumo", maps to "summary"; for example,
        // "historico" maps to "wallet".
        val navigate = remember(onNavigate) {
            { destination: String ->
                onNavigate(
                    when (destination) {
                        "inicio" -> "home"
                        "historico" -> "wallet"
                        "conta_menu" -> "user"
                        else -> "summary"
                    }
                )
            }
        }
        // The bar receives the translated key and the mode's dark, palette and enabled flags.
        MainBottomBarR353(navItem, mode.dark, mode.palette, mode.enabled, en, navigate)
    }
}
