/*
 * Bundle of Compose colors used together as one palette, with a flag marking the dark variant.
 */
package br.com.calvizo.app

import androidx.compose.ui.graphics.Color

data class ZonesColorsR360(
    val panel: Color,
    val surface: Color,
    val ink: Color,
    val muted: Color,
    val line: Color,
    val deep: Color,
    val deepText: Color,
    val edge: Color,
    val green: Color,
    val heatLow: Color,
    val dark: Boolean,
)
