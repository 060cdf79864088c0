/*
 * Builds the summary screen's visual shell: an ordered list of primary metric ids, a color scheme
 * lookup, a theme that only retunes typography, a frame, a responsive grid and a per-metric help
 * button. SummaryFrameR350 wraps everything in SummaryThemeR350, fills the screen with a
 * background Surface and hands layout to SummaryFrameContent. Compose reads the theme from
 * composition locals, so anything composed inside the frame, including the grid and help button,
 * sees the adjusted type scale.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object SummaryVisualR350 {
    /**
     * Read-only list of eight metric ids, kept in declaration order.
     */
    val primaryIds: List<String> = listOf(
        "received",
        "journey_net",
        "journey_km",
        "journey_hours",
        "received_count",
        "ticket_average",
        "revenue_per_km",
        "revenue_per_hour"
    )

    /**
     * Delegates entirely to AluminiumVisual.scheme, and palette is "original" when the caller
     * omits it.
     */
    fun scheme(dark: Boolean, palette: String = "original"): ColorScheme = AluminiumVisual.scheme(dark, palette)
}

@Composable
internal fun SummaryThemeR350(dark: Boolean = MaterialTheme.colorScheme.background.luminance() < .30f, content: @Composable () -> Unit) {
    // base is the enclosing theme's typography, so every style not listed below keeps its outer
    // values.
    val base = MaterialTheme.typography

    // Adjusted type scale; colors and shapes are inherited unchanged.
    val phoneTypography = base.copy(
        headlineSmall = base.headlineSmall.copy(fontSize = 19.5.sp, lineHeight = 23.4.sp),
        titleLarge = base.titleLarge.copy(fontSize = 22.0.sp, lineHeight = 29.7.sp),
        titleMedium = base.titleMedium.copy(fontSize = 16.0.sp, lineHeight = 22.0.sp),
        bodySmall = base.bodySmall.copy(fontSize = 12.35.sp, lineHeight = 18.5.sp),
        labelLarge = base.labelLarge.copy(fontSize = 13.0.sp, lineHeight = 18.2.sp),
    )

    // Nesting MaterialTheme scopes the new typography to content only, and code outside this call
    // keeps the base styles.
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme,
        shapes = MaterialTheme.shapes,
        typography = phoneTypography,
        content = content,
    )
}

@Composable
fun SummaryFrameR350(
    dark: Boolean,
    selected: String = "summary",
    onNotifications: () -> Unit,
    onSettings: () -> Unit,
    onNavigate: (String) -> Unit,
    modifier: Modifier = Modifier,
    notificationsSlot: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Theming wraps the whole frame, so the language and mode lookups and SummaryFrameContent all
    // run under the adjusted type scale.
    SummaryThemeR350(dark = dark) {
        // en is true only for the exact code "en", and any other value selects the non-English
        // strings.
        val en = LocalAppLanguage.current == "en"
        val aluminiumMode: AluminiumMode = LocalAluminiumMode.current
        // Read inside SummaryThemeR350, so the background color comes from the scheme in effect
        // there.
        Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            SummaryFrameContent(
                mode = aluminiumMode,
                selected = selected,
                en = en,
                onNavigate = onNavigate,
                notificationsSlot = notificationsSlot,
                onNotifications = onNotifications,
                onSettings = onSettings,
                content = content,
            )
        }
    }
}

@Composable
internal fun SummaryGridR350(
    count: Int,
    content: @Composable (Int) -> Unit,
) {
    val density = LocalDensity.current
    // A font scale below 1 is raised to 1 first, so only scales of 1.5 or more count as large
    // text: 1.3 still allows two columns, 1.5 forces one.
    val largeText = density.fontScale.coerceAtLeast(1f) >= 1.50f
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Two columns only when there is room and the font scale is moderate.
        val columns = when {
            // For example, 360 dp wide at scale 1.0 gives two columns, while 280 dp, or scale 1.5
            // at any width, gives one.
            maxWidth >= 290.dp && !largeText -> 2
            else -> 1
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            (0 until count).chunked(columns).forEach { rowIndexes ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowIndexes.forEach { index ->
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { content(index) }
                    }
                    // A short last row gets a weighted spacer, so its lone cell stays half width
                    // instead of stretching, as with index 4 above.
                    if (rowIndexes.size < columns) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
internal fun SummaryHelpR350(metric: SummaryMetricR344, en: Boolean, modifier: Modifier = Modifier, tag: String = metric.id) {
    // Keyed by metric.id, so the open state resets to closed when this call is reused for a
    // different metric.
    var open by remember(metric.id) { mutableStateOf(false) }
    IconButton(onClick = { open = true }, modifier = modifier.size(44.dp).testTag("metric-help-$tag")) {
        Icon(
            painter = painterResource(R.drawable.ic_r351_circle_help),
            contentDescription = (if (en) "Calculation and sources: " else "Cálculo e bases: ") + metric.title,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // The dialog gets the title, formatted metric text, help text, language flag and raw value,
    // and the trailing lambda sets open back to false.
    if (open) MetricHelpDialogR344(metric.title, summaryMetricTextR344(metric, en), metric.help, en, metric.value) { open = false }
}

