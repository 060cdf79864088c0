/*
 * Compose helpers for single-line inline text. Raw values scroll sideways instead of wrapping.
 * Field labels are cut with an ellipsis on screen while accessibility gets the full label. In
 * English, fixed Portuguese captions are mapped before falling back to UiStrings.translate. The
 * goal row hands its two values to ResponsiveCellsR349.
 */
package br.com.calvizo.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

@Composable
fun RawValueLineR349(
    value: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    color: Color = MaterialTheme.colorScheme.onSurface,
) {
    // Font size never drops below 16sp. A size not given in sp is treated as 16sp. For example,
    // 14sp becomes 16sp and 18sp stays 18sp.
    Text(
        value,
        modifier = modifier.horizontalScroll(rememberScrollState()),
        color = color,
        softWrap = false,
        maxLines = 1,
        style = style.copy(
            fontSize = maxOf(
                style.fontSize.takeIf { it.isSp }?.value ?: 16f,
                16f,
            ).sp,
        ),
    )
}

@Composable
fun InlineFieldLabelR349(label: String, fullLabel: String = label) {
    val language = LocalAppLanguage.current
    val visibleLabel = inlineFieldLabelCaption(language, label)
    Text(
        visibleLabel,
        modifier = Modifier.clearAndSetSemantics {
            // Semantics are replaced, so screen readers get the translated fullLabel instead of
            // the possibly ellipsized visible label.
            val readable = inlineFieldLabelCaption(language, fullLabel)
            text = AnnotatedString(readable)
            contentDescription = readable
        },
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Any language other than "en" gets the label unchanged. For English, the explicit table wins over
 * UiStrings.translate.
 */
private fun inlineFieldLabelCaption(language: String, label: String): String =
    if (language != "en") {
        label
    } else {
        when (label) {
            "Código recebido por e-mail" -> "Code received by email"
            "Celular · DDD" -> "Phone · area code"
            "Google Authenticator administrativo" -> "Administrator Google Authenticator"
            "Parar e salvar" -> "Stop and save"
            "Parar e salvar gravação" -> "Stop and save recording"
            "Baixar vídeo · escolher destino" -> "Download video · choose destination"
            "Baixar vídeo" -> "Download video"
            "Excluir todos da conta" -> "Delete all for account"
            "Excluir todos os vídeos desta conta" -> "Delete all videos for this account"
            "Código do e-mail" -> "Email code"
            "Celular / WhatsApp com DDD" -> "Mobile / WhatsApp with area code"
            else -> UiStrings.translate(label, language)
        }
    }

@Composable
fun GoalPeriodValuesR349(money: String, distance: String) {
    // Index 0 shows money, and every other index shows distance.
    ResponsiveCellsR349(count = 2) { index ->
        ReadableAmountR349(if (index == 0) money else distance)
    }
}
