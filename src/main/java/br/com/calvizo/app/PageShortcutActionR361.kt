/*
 * Immutable description of one page shortcut: its id, title, icon, enabled, danger and keepOpen
 * flags, panel tone, and click callback.
 */
package br.com.calvizo.app

import androidx.compose.ui.graphics.vector.ImageVector

data class PageShortcutActionR361(
    val id: String,
    val title: String,
    val icon: ImageVector,
    val enabled: Boolean = true,
    val danger: Boolean = false,
    val tone: FloatingBrandShortcutRules.PanelTone = FloatingBrandShortcutRules.PanelTone.POSITIVE,
    val keepOpen: Boolean = false,
    val onClick: () -> Unit
)
