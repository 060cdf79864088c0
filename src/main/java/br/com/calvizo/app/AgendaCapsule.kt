package br.com.calvizo.app

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Only title, icon and action are required. By default an entry is enabled and not marked as
 * danger.
 */
data class AgendaCapsule(
    val title: String,
    val icon: ImageVector,
    val enabled: Boolean = true,
    val danger: Boolean = false,
    val action: () -> Unit
)
