/*
 * Draws a three-button tab bar backed by the shared tab MutableIntState. Each button's active flag
 * is recomputed from tab.intValue, and a click writes that button's index back, so other
 * composables reading the same state change with it. A value outside 0..2 leaves no button active.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class VideoMaxTabsPlate(private val tab: MutableIntState) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        with(columnScope) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                // List order defines the meaning of the tab value: 0 is Gravar, 1 is Vídeos and 2
                // is Ajustes. Reordering this list changes which screen each stored value selects.
                listOf("Gravar" to Icons.Outlined.Videocam, "Vídeos" to Icons.Outlined.Movie, "Ajustes" to Icons.Outlined.Tune).forEachIndexed { index, (label, icon) ->
                    val selected = tab.intValue == index
                    // Keyed on index, so each button keeps the same click lambda across
                    // recompositions.
                    val onClick = remember(index) { { tab.intValue = index } }
                    VmButton(label, icon, onClick, active = selected, strong = true, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
