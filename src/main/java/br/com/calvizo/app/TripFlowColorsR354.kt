/*
 * Colors for the trip flow screens: ten required colors plus brown-toned accent and button
 * defaults.
 */
package br.com.calvizo.app

import androidx.compose.ui.graphics.Color

internal data class TripFlowColorsR354(
    val background: Color,
    val surface: Color,
    val ink: Color,
    val muted: Color,
    val line: Color,
    val field: Color,
    val soft: Color,
    val green: Color,
    val red: Color,
    val blue: Color,
    val accent: Color = Color(0xFF946347),
    val buttonTop: Color = Color(0xFFA67758),
    val buttonEdge: Color = Color(0xFF795036),
    val buttonShadow: Color = Color(0xFF744A31),
    val onAccent: Color = Color.White
)
