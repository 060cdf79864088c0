package br.com.calvizo.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** A VideoMAX plate label: size in sp, colour and optional weight. */
@Composable
fun VmText(text: String, size: Int, color: Color, weight: FontWeight? = null, modifier: Modifier = Modifier) {
    Text(text, modifier, color = color, fontSize = size.sp, fontWeight = weight, lineHeight = (size + 4).sp)
}
