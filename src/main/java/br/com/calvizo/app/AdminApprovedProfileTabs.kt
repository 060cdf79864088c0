/*
 * Lays out one clickable column per key and label pair, each holding a one-line label over a 2 dp
 * underline. The entry whose key equals tab is drawn in the primary color. Clicks report the key
 * through onTab and are disabled while busy.
 */
package br.com.calvizo.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * If tab matches no key, no tab is highlighted; duplicate keys highlight together and carry the
 * same test tag.
 */
@Composable
internal fun FlowRowScope.AdminApprovedProfileTabs(
    tabs: List<Pair<String, String>>,
    busy: Boolean,
    onTab: (String) -> Unit,
    tab: String,
    scheme: ColorScheme
){
    // IntrinsicSize.Max sizes each column to its widest child, so the fillMaxWidth divider spans
    // only the label and not the whole row. remember keyed on onTab and key reuses the click
    // lambda across recompositions until either changes.
    tabs.forEach { (key,label) ->
        Column(
            Modifier
                .width(IntrinsicSize.Max)
                .testTag("admin-tab-$key")
                .clickable(enabled = !busy, onClick = remember(onTab,key){ { onTab(key) } })
                .padding(horizontal=3.dp),
            verticalArrangement=Arrangement.Top,
            horizontalAlignment=Alignment.CenterHorizontally
        ){
            // Without wrapping and with one line, the intrinsic width is the full label, so a long
            // label never breaks and the underline matches it.
            Text(
                label,
                Modifier.padding(vertical=11.dp),
                color=if(tab==key)scheme.primary else scheme.onSurfaceVariant,
                fontSize=10.sp,
                fontWeight=FontWeight.Bold,
                softWrap=false,
                maxLines=1
            )
            // Unselected tabs keep a transparent 2 dp divider, so every column has the same height
            // and changing selection does not shift the layout.
            HorizontalDivider(
                Modifier.fillMaxWidth(),
                thickness=2.dp,
                color=if(tab==key)scheme.primary else Color.Transparent
            )
        }
    }
}
