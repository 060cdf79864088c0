package br.com.calvizo.app

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Only title, icon and onClick are required. By default an entry is enabled and not marked as
 * destructive.
 */
data class AgendaCapsule(
    val title: String,
    val icon: ImageVector,
    val enabled: Boolean = true,
    val destructive: Boolean = false,
    val onClick: () -> Unit
)
