/*
 * Reusable Compose building blocks for settings-style screens: menu entries, cards, titles,
 * toggles, a help button, a decimal input with step buttons and an optional ruler, and a result
 * display, with labels and accessibility text chosen by the app language. RefinedMenu gathers its
 * state and passes it to RefinedMenuContent, and activate plays a press animation before the click
 * runs. RefinedDecimal owns the editing, focus, raw-text and cents-mode state holders. The editor,
 * the step buttons and the ruler take those holders as parameters, and each of them updates cents
 * mode, then the raw text, then calls onChange.
 */
package br.com.calvizo.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun RefinedMenu(
    label: String,
    icon: ImageVector = Icons.Outlined.ChevronRight,
    premium: Boolean = false,
    completed: Boolean = false,
    animateHome: Boolean = true,
    enabled: Boolean = true,
    selected: Boolean = false,
    brandIcon: Int? = null,
    modifier: Modifier = Modifier,
    compactTile: Boolean = false,
    level: MenuLevel = LocalMenuLevel.current,
    expanded: Boolean? = null,
    fullLabel: String = label,
    onClick: (() -> Unit)? = null
) {
    // Press-animation scale, starting at full size; activate drives it.
    val animatedScale = remember { Animatable(1f) }
    // Set while the press animation runs, so activate ignores repeat taps until it finishes.
    val selectionPending = remember { mutableStateOf(false) }
    val selectionScope = rememberCoroutineScope()
    val openChrome = LocalMenuChrome.current
    // A chrome supplied by LocalMenuChrome overrides the inherited aluminium mode; with no chrome
    // the ambient mode is kept.
    val currentAluminium = openChrome?.metal ?: LocalAluminiumMode.current
    // Row height grows with the user's font scale; MenuPresentation.heightDp maps the scale to a
    // dp value.
    val resolvedHeight = MenuPresentation.heightDp(LocalDensity.current.fontScale).dp
    val english = LocalAppLanguage.current == "en"
    val menuSemantics = Modifier.semantics(mergeDescendants = false) {
        // An expanded group is also reported as selected, so expanded == true marks the node
        // selected even when selected is false.
        this.selected = selected || expanded == true
        // With expanded null no state description is set; otherwise it reads Expanded or Collapsed
        // in the current language.
        expanded?.let { stateDescription = if (english) if (it) "Expanded" else "Collapsed" else if (it) "Expandido" else "Recolhido" }
    }
    // Re-provides the resolved mode so descendants see the chrome's metal instead of the ambient
    // value.
    CompositionLocalProvider(LocalAluminiumMode provides currentAluminium) {
    // RefinedMenuContent returns a composable lambda that the trailing () invokes at once, inside
    // the provider.
    RefinedMenuContent(selectionPending, enabled, onClick, modifier, animatedScale, selected, expanded, animateHome, selectionScope, level, currentAluminium, compactTile, label, fullLabel, premium, completed, brandIcon, icon, openChrome, resolvedHeight, menuSemantics)()
    }
}

/**
 * Runs a menu click, first playing the press animation when animateHome is set and the system has
 * animations enabled. Otherwise onClick fires at once.
 */
internal fun activate(
    animateHome: Boolean,
    onClick: (() -> Unit)?,
    scope: CoroutineScope,
    pending: MutableState<Boolean>,
    scale: Animatable<Float, AnimationVector1D>
) {
    // Drops taps that arrive while an animation started here is still running.
    if (pending.value) return
    // ValueAnimator.areAnimatorsEnabled is false when the system animator duration scale is off,
    // so those users get an immediate click.
    if (animateHome && ValueAnimator.areAnimatorsEnabled()) {
        pending.value = true
        scope.launch {
            try {
                // Shrinks to 84% over 245 ms, overshoots to 102.5% over 195 ms and settles in 110
                // ms, so the click lands 550 ms after the tap.
                scale.animateTo(0.840f, tween(245))
                scale.animateTo(1.025f, tween(195))
                scale.animateTo(1f, tween(110))
                // Runs only after the animation completes; if the scope is cancelled first, the
                // click is never delivered.
                onClick?.invoke()
            } finally {
                // In finally so the guard is released even on cancellation or when onClick throws;
                // otherwise the menu would stay locked.
                pending.value = false
            }
        }
    } else {
        onClick?.invoke()
    }
}

/**
 * 22 dp tile with 4 dp rounded corners and 2 dp inset; Color.Unspecified tint keeps the drawable's
 * own colors.
 */
@Composable fun ImpulsoBrandIcon(resource: Int) = Box(
    Modifier.size(22.dp).clip(RoundedCornerShape(4.dp)).background(Color(0xFFFFF8EE)).padding(2.dp),
    contentAlignment = Alignment.TopStart
) { Icon(painterResource(resource), null, Modifier.fillMaxSize(), tint = Color.Unspecified) }

@Composable
fun RefinedCard(content: @Composable ColumnScope.() -> Unit) {
    // Full-width card whose content is laid out in a column with 12 dp padding and 8 dp between
    // children.
    AluminiumCard(modifier = Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start, content = content) }
}

/**
 * en defaults to pt, so a title with no English text shows the Portuguese one in both languages.
 */
@Composable fun RefinedTitle(pt: String, en: String = pt) =
    CompactLabelR349(if (LocalAppLanguage.current == "en") en else pt, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onSurface)

/**
 * The label takes all width left of the switch; the row is at least 44 dp tall.
 */
@Composable fun RefinedToggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth().heightIn(min = 44.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { Text(label, Modifier.weight(1f)); Switch(checked, onChange) }

@Composable fun RefinedHelp(title: String, text: String) {
    // Local to each help button; TimedFieldHelp's dismiss callback resets it.
    val open = remember { mutableStateOf(false) }
    IconButton({ open.value = true }, Modifier.size(44.dp)) {
        Icon(Icons.Outlined.HelpOutline, "Ajuda: $title", Modifier.size(20.dp))
    }
    if (open.value) TimedFieldHelp(title, text, { open.value = false })
}

@Composable
fun RefinedDecimal(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    help: String = CriteriaHelp.text("manualCost"),
    step: Double = 0.05,
    zeroWhenBlank: Boolean = false,
    rulerMax: Double? = null,
    format: RefinedNumberFormat? = null,
    error: String? = null,
    focusRequest: Int = 0,
    simple: Boolean = false
) {
    // Without an explicit format, the format is inferred from the label text.
    val effectiveFormat = format ?: NumericFieldRulesR345.format(label)
    val english = LocalAppLanguage.current == "en"
    // An explicit error wins; otherwise only HOURS fields get a validation message, when
    // NumericInputFormatsR335 rejects the hours or minutes.
    val fieldError = error ?: if (effectiveFormat == RefinedNumberFormat.HOURS && NumericInputFormatsR335.invalidHourField(value)) if (english) "Enter valid hours and minutes (00–59)." else "Informe horas e minutos válidos (00–59)." else null
    // Money labels drop the currency suffix for display; the full label is still passed as
    // fullLabel and as the help title.
    val cleanLabel = if (effectiveFormat == RefinedNumberFormat.MONEY)
        label.replace(" · R$", "").replace(" · BRL", "")
    else label
    // Blank fields start editable. Because remember has no key, a later change of value does not
    // reset this flag.
    val editing = remember { mutableStateOf(value.isBlank()) }
    val focused = remember { mutableStateOf(false) }
    // Text shown while focused, kept as typed; it is reseeded from value on focus gain and after
    // step or ruler changes.
    val raw = remember { mutableStateOf(value) }
    // Whether the money value is edited in cents mode, which also turns on the money mask while
    // focused.
    val centsMoney = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val bringIntoView = remember { BringIntoViewRequester() }
    // Keyed on the counter, so each new positive focusRequest enables editing, focuses the field
    // and scrolls it into view; zero or negative values do nothing.
    LaunchedEffect(focusRequest) {
        if (focusRequest > 0) {
            editing.value = true
            focusRequester.requestFocus()
            bringIntoView.bringIntoView()
        }
    }
    // Título em linha própria, acima do campo, com o botão de ajuda ao lado.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // UiPresentationR349.label may shorten the label; fullLabel keeps the complete text.
        CompactLabelR349(UiPresentationR349.label(cleanLabel), Modifier.weight(1f), fullLabel = label, style = MaterialTheme.typography.labelLarge)
        RefinedHelp(label, help)
    }
    // Hands all state holders to RefinedDecimalBoxContent, which is then invoked inside the
    // BoxWithConstraints scope.
    val boxContent = RefinedDecimalBoxContent(simple, LocalDensity.current, value, effectiveFormat, english, fieldError, focusRequester, bringIntoView, onChange, focused, raw, editing, centsMoney, step)
    BoxWithConstraints(Modifier.fillMaxWidth()) { with(boxContent) { invoke() } }
    // The ruler appears only when NumericRulerRules.maximum yields a value.
    NumericRulerRules.maximum(rulerMax)?.let { maximum ->
        NumericRuler(label, value, { next ->
            centsMoney.value = NumericFieldRulesR345.usesCents(next, effectiveFormat)
            // Reseeds the raw text so a later focus shows the value picked on the ruler, not stale
            // typing.
            raw.value = NumericFieldRulesR345.begin(next, effectiveFormat, centsMoney.value)
            onChange(next)
        }, maximum, step)
    }
}

@Composable
internal fun RefinedDecimalEditor(value: String, effectiveFormat: RefinedNumberFormat, english: Boolean, simple: Boolean, fieldError: String?, focusRequester: FocusRequester, bringIntoView: BringIntoViewRequester, onChange: (String) -> Unit, focused: MutableState<Boolean>, raw: MutableState<String>, editing: MutableState<Boolean>, centsMoney: MutableState<Boolean>, fieldModifier: Modifier) {
    // While focused the field shows the user's raw text; unfocused it shows value formatted for
    // the current language.
    val display = if (focused.value) raw.value else NumericFieldRulesR345.display(value, effectiveFormat, english)
    // NumericFieldRulesR345.edit returns null for rejected input; then neither raw nor the caller
    // changes, so the keystroke is dropped.
    OutlinedTextField(display, { next ->
        NumericFieldRulesR345.edit(next, effectiveFormat, centsMoney.value)?.let {
            // Raw keeps the exact typed text, while onChange receives the normalized result from
            // edit.
            raw.value = next
            onChange(it)
        }
    }, fieldModifier.heightIn(min = 52.dp).focusRequester(focusRequester).bringIntoViewRequester(bringIntoView).onFocusChanged { state ->
        if (state.isFocused && !focused.value) {
            centsMoney.value = NumericFieldRulesR345.usesCents(value, effectiveFormat)
            // Seeded before focused turns true below, so the first focused frame already shows the
            // seeded text.
            raw.value = NumericFieldRulesR345.begin(value, effectiveFormat, centsMoney.value)
        }
        focused.value = state.isFocused
    }, label = null,
        placeholder = if (effectiveFormat == RefinedNumberFormat.MONEY) {
            { Text("0,00") }
        } else null,
        supportingText = when {
            fieldError != null -> ({ Text(fieldError) })
            // For a filled HOURS field, the helper line repeats the value in hour format with an
            // Hr suffix.
            effectiveFormat == RefinedNumberFormat.HOURS && value.isNotBlank() -> ({ Text("${NumericInputFormatsR335.display(value, effectiveFormat, english)} Hr") })
            else -> null
        },
        isError = fieldError != null,
        visualTransformation = if (focused.value && centsMoney.value) RefinedMoneyMaskR335(english) else VisualTransformation.None,
        textStyle = DriveMaxFieldText, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        shape = RoundedCornerShape(12.dp),
        readOnly = !simple && !editing.value)
}

@Composable
internal fun RefinedDecimalDecrease(value: String, effectiveFormat: RefinedNumberFormat, onChange: (String) -> Unit, step: Double, centsMoney: MutableState<Boolean>, raw: MutableState<String>, english: Boolean) {
    // Lowers value by one step; a null from adjust makes the tap a no-op.
    OutlinedIconButton({ val next = NumericFieldRulesR345.adjust(value, -step) ?: return@OutlinedIconButton
        // Cents mode is recomputed, then raw is reseeded, before onChange, matching the order used
        // on focus gain.
        centsMoney.value = NumericFieldRulesR345.usesCents(next, effectiveFormat)
        raw.value = NumericFieldRulesR345.begin(next, effectiveFormat, centsMoney.value)
        onChange(next) }, Modifier.size(44.dp)) { Icon(Icons.Outlined.Remove, if (english) "Decrease" else "Diminuir") }
}

@Composable
internal fun RefinedDecimalIncrease(value: String, effectiveFormat: RefinedNumberFormat, onChange: (String) -> Unit, step: Double, centsMoney: MutableState<Boolean>, raw: MutableState<String>, english: Boolean) {
    // Raises value by one step, following the same null check and update order as the decrease
    // button.
    OutlinedIconButton({ val next = NumericFieldRulesR345.adjust(value, step) ?: return@OutlinedIconButton
        centsMoney.value = NumericFieldRulesR345.usesCents(next, effectiveFormat)
        raw.value = NumericFieldRulesR345.begin(next, effectiveFormat, centsMoney.value)
        onChange(next) }, Modifier.size(44.dp)) { Icon(Icons.Outlined.Add, if (english) "Increase" else "Aumentar") }
}

@Composable
internal fun RefinedDecimalEditing(editing: MutableState<Boolean>, english: Boolean) {
    // Flips the editing flag that RefinedDecimalEditor reads to decide whether the field is
    // read-only.
    OutlinedIconButton({ editing.value = !editing.value }, Modifier.size(44.dp)) { Icon(Icons.Outlined.Edit, if (english) "Edit" else "Editar") }
}

/**
 * Régua numérica de 0 a [maximum]; [step] define o passo do valor selecionado.
 */
@Composable
fun NumericRuler(label: String, value: String, onChange: (String) -> Unit, maximum: Double, step: Double = 0.05, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // Nothing is drawn when NumericRulerRules.read cannot interpret the value against maximum.
    val reading = NumericRulerRules.read(value, maximum) ?: return
    val english = LocalAppLanguage.current == "en"
    val gradient = listOf(Color(0xFFC73139), Color(0xFFE5B635), Color(0xFF00855D))
    val direction = LocalLayoutDirection.current
    // Slider mirrors in RTL, but a horizontal gradient does not, so the list is reversed to keep
    // the first color at the zero end.
    val displayedGradient = if (direction == LayoutDirection.Rtl) gradient.reversed() else gradient
    // Announced state: a placeholder phrase for a missing value, a note for an out-of-range value,
    // else the raw value text.
    val current = when {
        reading.value == null -> if (english) "Value not entered" else "Valor não informado"
        reading.outsideRange -> if (english) "Current value $value is outside the ruler" else "Valor atual $value fora da régua"
        else -> value
    }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // NumericRulerRules.selection turns the thumb position into a step-aligned string; a null
        // result leaves the value unchanged.
        Slider(reading.position, { position ->
            NumericRulerRules.selection(position, maximum, step, english)?.let(onChange)
        }, modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).semantics {
            contentDescription = label
            stateDescription = current
        }, enabled = enabled && step.isFinite() && step > 0.0,
            valueRange = 0f..maximum.toFloat(),
            steps = NumericRulerRules.steps(maximum, step),
            thumb = { androidx.compose.material3.SliderDefaults.Thumb(androidx.compose.runtime.remember { MutableInteractionSource() }, Modifier.size(18.dp), colors = androidx.compose.material3.SliderDefaults.colors(thumbColor = Color(0xFF2F6F74))) },
            track = { Box(Modifier.fillMaxWidth().height(8.dp).clip(CircleShape).background(Brush.horizontalGradient(displayedGradient))) })
        // Marcas de 0, metade e máximo, fora da árvore de acessibilidade.
        Row(Modifier.fillMaxWidth().padding(horizontal = 3.dp).clearAndSetSemantics {}, horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // Three marks: for maximum 10 they are 0, 5 and 10, each formatted by
            // NumericRulerRules.label.
            listOf(0.0, maximum / 2, maximum).forEach { mark ->
                Text(NumericRulerRules.label(mark, english), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
        // An out-of-range value is kept as is until the user drags, and this note explains that.
        if (reading.outsideRange) Text(if (english) "Current value is preserved. Drag to choose within the ruler." else "Valor atual preservado. Arraste para escolher dentro da régua.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}


/**
 * Label row with an optional automatic-calculation badge, above the value in a large bold style.
 */
@Composable fun RefinedResult(label: String, value: String, automatic: Boolean = false, signedNumber: Double? = null) =
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            CompactLabelR349(UiPresentationR349.label(label), Modifier.weight(1f), fullLabel = label)
            if (automatic) { Spacer(Modifier.width(6.dp)); AutomaticCalculationBadge() }
        }
        // titleLarge with the font size fixed at 22 sp.
        val wealthStyle = MaterialTheme.typography.titleLarge.copy(fontSize = 22.sp)
        // With no signedNumber the text is shown as a plain amount; otherwise SignedValueR344 gets
        // both the number and its text.
        if (signedNumber == null) ReadableAmountR349(value, style = wealthStyle, fontWeight = FontWeight.Bold) else SignedValueR344(signedNumber, value, style = wealthStyle, fontWeight = FontWeight.Bold)
    }
