/*
 * Shows numbers colored by their sign and offers per-metric help dialogs. MetricHelpButtonR344
 * holds whether its dialog is open; a tap stores the value text, help text and number, and
 * MetricHelpDialogR344 then draws the value through SignedValueR344. SignedValueR344 gets its
 * color from signedValueColorR344 and passes it to ReadableAmountR349. The en flag switches the
 * visible labels between English and Portuguese.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Night mode is assumed when the background luminance is below 0.3. Null, NaN, infinite and zero
 * values get the neutral onSurfaceVariant color. Positive and negative values each pick one of two
 * fixed colors by night mode, so -2.5 on a background with luminance 0.1 takes the night negative
 * color.
 */
@Composable fun signedValueColorR344(value: Double?): Color { val night = MaterialTheme.colorScheme.background.luminance() < .3f; return if (value == null || value.isNaN() || value.isInfinite() || value == 0.0) MaterialTheme.colorScheme.onSurfaceVariant else if (value > 0) Color(if (night) 0xFF80E0AC else 0xFF00704F) else Color(if (night) 0xFFFFAAA5 else 0xFFB43332) }

/**
 * The text is shown as given, and value only picks its color, so the two can disagree.
 */
@Composable fun SignedValueR344(value: Double?, text: String, modifier: Modifier = Modifier, style: TextStyle = MaterialTheme.typography.bodyMedium, fontWeight: FontWeight = FontWeight.SemiBold) { ReadableAmountR349(text, modifier, style, fontWeight, signedValueColorR344(value)) }

/**
 * The state is keyed on title and is reset when the title changes; null means the dialog is
 * closed. The triple is copied at tap time, so an open dialog keeps those values even if the
 * parameters change.
 */
@Composable
fun MetricHelpButtonR344(title: String, value: String, help: String, en: Boolean = false, tag: String = title, number: Double? = null) { var open by remember(title){ mutableStateOf<Triple<String,String,Double?>?>(null)}
 // The test tag uses tag, which defaults to title.
 IconButton({open=Triple(value,help,number)},Modifier.size(48.dp).testTag("metric-help-$tag")){Icon(Icons.Outlined.HelpOutline,if(en)"Calculation and sources: $title" else "Cálculo e bases: $title",Modifier.size(19.dp))}
 // Both the Close button and dismissing the dialog reset the state to null, which removes the
 // dialog.
 open?.let{o->MetricHelpDialogR344(title,o.first,o.second,en,o.third){open=null}}}

/**
 * The content is capped at 420dp and scrolls, so long help text stays inside the dialog.
 */
@Composable
fun MetricHelpDialogR344(title: String, value: String, help: String, en: Boolean, number: Double? = null, onClose: () -> Unit) { AlertDialog(onDismissRequest=onClose,confirmButton={TextButton(onClose){Text(if(en)"Close" else "Fechar")}},title={Text(title)},text={Column(Modifier.fillMaxWidth().heightIn(max=420.dp).verticalScroll(rememberScrollState()).testTag("metric-help-dialog"),verticalArrangement=Arrangement.spacedBy(12.dp)){SignedValueR344(number,value,Modifier.testTag("metric-help-value"),MaterialTheme.typography.titleLarge,FontWeight.Bold);Text(help,style=MaterialTheme.typography.bodyMedium)}}) }
