/*
 * Builds a per-model settings panel for the compact overlay's appearance, with a live preview
 * above the controls. OverlayAppearanceSettings holds the model's style in Compose state, and each
 * style control passes its change through a local update that normalizes the style; dropdowns and
 * the switch save it at once, while sliders only change state during the drag and equalizer saves
 * the current state when the drag ends. Edits apply only while the caller passes enabled and
 * access for "appearance" is granted. CompactModelPreview renders the style against a fixed sample
 * trip and picks black or white text from the blended background colour.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun OverlayAppearanceSettings(prefs: SharedPreferences, model: String, enabled: Boolean) {
    // Keyed on prefs and model, so switching model re-reads that model's saved style instead of
    // keeping the previous one.
    val style = remember(prefs, model) { mutableStateOf(CompactModelPreferences.read(prefs, model)) }
    // Provider and grade only drive the preview and its caption; they are never saved and reset to
    // "Uber" and "BOA" when the model changes.
    val provider = remember(model) { mutableStateOf("Uber") }
    val grade = remember(model) { mutableStateOf("BOA") }
    val editable = enabled && EffectiveAccessRuntime.allows("appearance")

    // Rechecks enabled and the access gate when called instead of relying on editable, so a change
    // arriving after access is lost is dropped. With persist false the value stays in state only,
    // and the slider relies on equalizer's onValueChangeFinished to save it.
    fun update(next: CompactModelPreferences.Style, persist: Boolean = true) {
        if (enabled && EffectiveAccessRuntime.allows("appearance")) {
            // The normalized style is what gets stored, so the state, the preview and the saved
            // preferences all see the same adjusted values.
            style.value = CompactModelPreferences.normalized(next, model)
            if (persist) CompactModelPreferences.save(prefs, model, style.value)
        }
    }

    val dark = darkColorScheme(
        primary = Color.White,
        onPrimary = Color.Black,
        primaryContainer = Color(0xFF25352C),
        onPrimaryContainer = Color.White,
        secondary = Color(0xFF35E6A1),
        background = Color.Black,
        surface = Color(0xFF111111),
        onSurface = Color.White,
        surfaceVariant = Color(0xFF1B1B1B),
        onSurfaceVariant = Color(0xFFD0D8D3),
        outlineVariant = Color(0xFF67756E),
    )
    MaterialTheme(colorScheme = dark) {
        Column(
            modifier = Modifier.fillMaxWidth().background(Color.Black, RoundedCornerShape(13.dp)).padding(12.dp).testTag("compact-model-settings-$model"),
            verticalArrangement = Arrangement.spacedBy(11.dp)
        ) {
            Text("Painel de escolhas", color = Color.White, style = MaterialTheme.typography.titleMedium)
            // Models missing from Appearance.models are labelled "Original".
            Text((Appearance.models[model] ?: "Original") + " · configurações deste modelo", color = dark.onSurfaceVariant, fontSize = 11.sp)
            Text("Prévia ilustrativa · " + provider.value + " · sem gravação", color = dark.onSurfaceVariant, fontSize = 10.sp)
            Box(Modifier.fillMaxWidth().background(Color(0xFFCCD4D9), RoundedCornerShape(10.dp)).padding(6.dp), contentAlignment = Alignment.TopStart) {
                // Only the trio model takes its metric list from the stored "trio_metrics" string
                // through OverlayMetricPolicy; other models preview a fixed five-metric list, the
                // same as CompactModelPreview's default.
                val metricIds = if (model == "trio") OverlayMetricPolicy.trio(prefs.getString("trio_metrics", null))
                else listOf("perKm", "perHour", "perMin", "estimatedCost", "estimatedBalance")
                CompactModelPreview(model, style.value, provider.value, grade.value, metricIds)
            }

            choice(model, editable, "Paleta de cores", CompactModelPreferences.palettes.toList(), style.value.palette) { update(style.value.copy(palette = it)) }
            // Slider changes are applied live and only saved when the drag ends.
            equalizer(editable, enabled, prefs, model, style, dark, "Espaço entre elementos", style.value.gap, 4..9, "px") { update(style.value.copy(gap = it), false) }
            // The number size range depends on the model: 30..64 for trio, 22..30 for every other
            // model.
            equalizer(editable, enabled, prefs, model, style, dark, "Tamanho dos números", style.value.numberSize, if (model == "trio") 30..64 else 22..30, "px") { update(style.value.copy(numberSize = it), false) }
            equalizer(editable, enabled, prefs, model, style, dark, "Transparência do fundo", style.value.transparency, 0..100, "%") { update(style.value.copy(transparency = it), false) }
            equalizer(editable, enabled, prefs, model, style, dark, "Espessura da borda", style.value.border, 2..8, "px") { update(style.value.copy(border = it), false) }
            // The font with key "legacy" is listed as "Arial"; every other font shows its own
            // display value.
            choice(model, editable, "Fonte", OverlayLook.fonts.map { it.key to if (it.key == "legacy") "Arial" else it.value }, style.value.font) { update(style.value.copy(font = it)) }
            // Picking a provider or grade only updates local state, bypassing update, so nothing
            // is normalized or saved.
            choice(model, editable, "Simular aplicativo", listOf("Uber" to "Uber", "99" to "99"), provider.value) { provider.value = it }
            choice(model, editable, "Simular avaliação", listOf("BOA" to "Boa", "ATENÇÃO" to "Atenção", "RUIM" to "Ruim"), grade.value) { grade.value = it }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                PremiumLabel { Text("Efeito de destaque", color = Color.White, fontSize = 12.sp) }
                // The switch goes through update with persist left true, so a toggle is saved
                // immediately, unlike the sliders.
                Switch(checked = style.value.pulse, onCheckedChange = { update(style.value.copy(pulse = it)) }, enabled = editable)
            }
            equalizer(editable, enabled, prefs, model, style, dark, "Intensidade", style.value.intensity, 40..100, "%") { update(style.value.copy(intensity = it), false) }
            // This span of 900 is above 100, so equalizer gives the slider 8 steps: ten stops 100
            // ms apart from 900 to 1800.
            equalizer(editable, enabled, prefs, model, style, dark, "Intervalo", style.value.interval, 900..1800, "ms") { update(style.value.copy(interval = it), false) }
            if (!editable) Text("Personalização disponível no Premium.", color = dark.onSurfaceVariant, fontSize = 11.sp)
        }
    }
}

@Composable
private fun choice(model: String, editable: Boolean, label: String, values: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    // Open state is keyed by label and model, so each dropdown has its own flag and a model change
    // recreates it closed.
    val expanded = remember(label, model) { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        PremiumLabel { Text(label, color = Color.White, fontSize = 12.sp) }
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The button shows the display text paired with the selected key, or the raw key when
            // no entry matches.
            OutlinedButton(
                onClick = { expanded.value = true }, enabled = editable,
                shape = RoundedCornerShape(7.dp), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 7.dp), modifier = Modifier.fillMaxWidth()
            ) { Text(values.firstOrNull { it.first == selected }?.second ?: selected, Modifier.weight(1f), fontSize = 12.sp); PremiumStar(); Icon(Icons.Outlined.ExpandMore, null, Modifier.size(17.dp)) }
            DropdownMenu(expanded.value, { expanded.value = false }) {
                // The menu is closed before onSelect runs, so the selection callback sees it
                // already dismissed.
                values.forEach { (key, txt) -> DropdownMenuItem(text = { Text(txt) }, onClick = { expanded.value = false; onSelect(key) }, enabled = editable) }
            }
        }
    }
}

/**
 * Renders a labelled integer slider whose drag updates go through onChange, while the save on
 * release writes the whole shared style state, not just this field.
 */
@Composable
private fun equalizer(
    editable: Boolean, enabled: Boolean, prefs: SharedPreferences, model: String,
    style: MutableState<CompactModelPreferences.Style>, dark: ColorScheme,
    label: String, value: Int, range: IntRange, unit: String, onChange: (Int) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            PremiumLabel { Text(label, color = Color.White, fontSize = 12.sp) }
            Text("$value $unit", color = dark.onSurfaceVariant, fontSize = 11.sp)
        }
        // Positions are rounded with Math.rint, which breaks .5 ties toward the even integer. For
        // spans up to 100 there is one stop per integer: 4..9 has span 5, giving 4 steps and six
        // stops; 0..100 gives 99 steps. Larger spans fall back to 8 steps.
        DriveMaxSlider(
            value = value.toFloat(),
            onValueChange = { onChange(Math.rint(it.toDouble()).toInt()) },
            valueRange = range.first.toFloat()..range.last.toFloat(),
            steps = if (range.last - range.first <= 100) (range.last - range.first - 1).coerceAtLeast(0) else 8,
            onValueChangeFinished = {
                if (enabled && EffectiveAccessRuntime.allows("appearance")) CompactModelPreferences.save(prefs, model, style.value)
            },
            enabled = editable
        )
    }
}

@Composable
fun CompactModelPreview(
    model: String,
    style: CompactModelPreferences.Style,
    provider: String,
    grade: String,
    ids: List<String> = listOf("perKm", "perHour", "perMin", "estimatedCost", "estimatedBalance"),
) {
    val language = LocalAppLanguage.current
    // base is a packed colour int, which chan unpacks one 8-bit channel at a time.
    val base = CompactModelPreferences.backgroundColor(style, model)
    val underlay = 0xFFCCD4D9.toInt()
    // alpha is the overlay's opacity: transparency 0 gives 1.0, so the backdrop is base; 100 gives
    // 0.0, so it is the underlay.
    val alpha = 1 - style.transparency / 100.0
    // Blend the overlay background over the preview backdrop to pick a readable text colour.
    fun chan(shift: Int) = Math.rint(((base ushr shift) and 0xFF) * alpha + ((underlay ushr shift) and 0xFF) * (1 - alpha)).toInt()
    // Example: a base channel of 0 over the underlay channel 0xCC (204) at transparency 50 gives
    // alpha 0.5 and chan = rint(0 * 0.5 + 204 * 0.5) = 102.
    val backdrop = (0xFF shl 24) or (chan(16) shl 16) or (chan(8) shl 8) or chan(0)
    // Luminance above 0.179 selects black text, otherwise white; the result is passed on as
    // content so the preview text follows the blended backdrop.
    val content = if (OverlayLook.luminance(backdrop) > .179) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    // Remembered with no key, so the sample criteria are built once for the life of this preview.
    val profile = remember { DriverCriteria(1.0, 40.0, .75) }
    // Recomputed only when grade changes, and the evaluated sample trip's grade is replaced by the
    // simulated one. requireNotNull throws if TripCalculator.evaluate returns null for this fixed
    // input.
    val calculation = remember(grade) {
        requireNotNull(TripCalculator.evaluate(TripInput(16.08, 1.2, 9.6, 4.0, 14.0), profile)).copy(grade = grade)
    }
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The "column" model is capped at 242dp wide and every other model at 398dp, filling the
        // width below that.
        BoxWithConstraints(Modifier.widthIn(max = if (model == "column") 242.dp else 398.dp).fillMaxWidth()) {
            compactModelPreviewContent(
                model = model,
                style = style,
                provider = provider,
                grade = grade,
                language = language,
                ids = ids,
                calculation = calculation,
                content = content,
                base = base,
                criteria = profile,
            )
        }
    }
}
