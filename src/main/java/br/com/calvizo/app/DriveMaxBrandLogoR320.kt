/*
 * Two composables draw the DriveMax brand: a circular white badge holding the symbol, and a
 * width-capped white card holding the wordmark. Each one reads LocalAppLanguage to choose an
 * English or Portuguese content description.
 */
package br.com.calvizo.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * The badge is a fixed 80dp circle. The 10dp padding on every side leaves a 60dp square, and the
 * symbol is scaled into it without cropping.
 */
@Composable
fun DriveMaxBrandBadgeR320(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(80.dp)
            .shadow(elevation = 2.dp, shape = CircleShape)
            .clip(CircleShape)
            .background(Color.White)
            .padding(10.dp),
        contentAlignment = Alignment.Center
    ) {
        // Only the exact value "en" selects English; any other value falls back to Portuguese.
        val lang = LocalAppLanguage.current
        Image(
            painter = painterResource(R.drawable.drivemax_impulso_symbol),
            contentDescription = if (lang == "en") "Original DriveMax symbol" else "Símbolo original DriveMax",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
fun DriveMaxBrandWordmarkR320(modifier: Modifier = Modifier) {
    // The card's width is capped at 229dp but it may be narrower. At full width, the 4dp padding
    // leaves 221dp for the image.
    Box(
        modifier = modifier
    .widthIn(max = 229.dp)
            .background(Color.White, RoundedCornerShape(8.dp))
            .padding(4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        val lang = LocalAppLanguage.current
        val wordmarkDescription = if (lang == "en") "DriveMax — Intelligence to go further" else "DriveMax — Inteligência para ir mais longe"
        // The image's height follows the available width through aspectRatio 4.5, so 221dp wide
        // gives about 49dp tall. Fit keeps the whole logo visible.
        Image(
            painter = painterResource(R.drawable.drivemax_impulso_logo),
            contentDescription = wordmarkDescription,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(4.5f),
            // Anchor the wordmark to the start edge.
            alignment = Alignment.CenterStart,
            contentScale = ContentScale.Fit
        )
    }
}
