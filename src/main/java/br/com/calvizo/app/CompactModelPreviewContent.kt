package br.com.calvizo.app

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The settings preview of an overlay model: the same native card the overlay draws, hosted in a
 * PreviewHost so the lamps pulse as configured. The card is rebuilt only when its inputs change.
 */
@Composable
fun BoxWithConstraintsScope.compactModelPreviewContent(
    model: String,
    style: CompactModelPreferences.Style,
    provider: String,
    grade: String,
    language: String,
    ids: List<String>,
    calculation: TripResult,
    content: Int,
    base: Int,
    criteria: DriverCriteria,
) {
    val width = maxWidth.value.toInt()
    AndroidView(
        factory = { PreviewHost(it) },
        modifier = Modifier.fillMaxWidth(),
        update = { host ->
            val key = listOf(model, style.copy(pulse = false, intensity = 0, interval = 0), provider, grade, language, ids, content, base, width)
            val changed = host.key != key
            if (changed) {
                host.key = key
                host.removeAllViews()
                val card = NativeOfferCard(host.context, NativeOfferCard.Options(
                    model = model, result = calculation, criteria = criteria, ids = ids, ink = content, background = base,
                    font = style.font, fontStyle = "semibold", fontSize = 16, provider = provider, rating = 4.92f, trips = 318,
                    payment = null, recording = false, incomplete = false, compact = false, message = null, reason = null,
                    language = language, numberSize = style.numberSize, gap = style.gap, borderWidth = style.border,
                    borderColor = OverlayLook.borderColor(style.palette, model), transparency = style.transparency,
                    viewportWidthDp = width,
                )).build()
                host.addView(card.root)
            }
            host.configurePulse(style, changed)
        },
    )
}
