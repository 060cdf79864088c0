package br.com.calvizo.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Card that draws either an aluminium plate or a plain outlined Material surface, following the
 * nearest LocalAluminiumMode provider.
 */
@Composable
private fun StatementCardR374(
    modifier: Modifier,
    radius: Float,
    depth: Float,
    content: @Composable ColumnScope.() -> Unit,
) {
    val mode = LocalAluminiumMode.current
    val finalModifier = if (mode.enabled) {
        modifier.aluminiumPlate(
            mode.dark,
            radius,
            depth,
            palette = mode.palette,
            flat = mode.flat,
        )
    } else {
        modifier
    }
    // The surface shape reuses the plate's radius, read as dp, so a radius of 12f gives 12.dp
    // corners.
    val shape = RoundedCornerShape(radius.dp)
    // In aluminium mode the plate draws the card, so the surface stays transparent and borderless.
    val surface = if (mode.enabled) Color.Transparent else MaterialTheme.colorScheme.surface
    val border = if (mode.enabled) null else BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    Surface(finalModifier, shape, surface, border = border) {
        Column(content = content)
    }
}
