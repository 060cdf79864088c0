package br.com.calvizo.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

/** The chosen interface language, "pt" or "en" (the "ui_language" setting). */
val LocalAppLanguage = compositionLocalOf { "pt" }

/** The "ui_language" setting of the "drivemax" preferences. */
fun appLanguage(context: Context): String =
    context.getSharedPreferences("drivemax", Context.MODE_PRIVATE).getString("ui_language", "pt") ?: "pt"

/** Shows content in the language that the driver chose, for screens outside the main activity. */
@Composable
fun AppLanguageProvider(context: Context, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalAppLanguage provides appLanguage(context), content = content)
}

/** A catalogued phrase in the chosen language. */
@Composable
fun appLabel(text: String): String = UiStrings.translate(text, LocalAppLanguage.current)

/** A catalogued phrase in the chosen language, for services, overlays and notifications. */
fun uiText(context: Context, text: String): String = UiStrings.translate(text, appLanguage(context))

/** Saves a choice made on a settings page. */
fun configure(prefs: SharedPreferences, key: String, value: String) {
    prefs.edit().putString(key, value).apply()
}

/** material3's Text, showing a catalogued phrase in the chosen language. */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    style: TextStyle = LocalTextStyle.current,
) {
    androidx.compose.material3.Text(
        appLabel(text), modifier, color, fontSize = fontSize, fontStyle = fontStyle, fontWeight = fontWeight,
        fontFamily = fontFamily, letterSpacing = letterSpacing, textDecoration = textDecoration, textAlign = textAlign,
        lineHeight = lineHeight, overflow = overflow, softWrap = softWrap, maxLines = maxLines, minLines = minLines,
        onTextLayout = onTextLayout, style = style,
    )
}

/** material3's Icon, with its description in the chosen language. */
@Composable
fun Icon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) {
    androidx.compose.material3.Icon(imageVector, contentDescription?.let { appLabel(it) }, modifier, tint)
}

@Composable
fun Icon(painter: Painter, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) {
    androidx.compose.material3.Icon(painter, contentDescription?.let { appLabel(it) }, modifier, tint)
}

@Composable
fun Icon(bitmap: ImageBitmap, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) {
    androidx.compose.material3.Icon(bitmap, contentDescription?.let { appLabel(it) }, modifier, tint)
}

/** The English text when english is true, otherwise the Portuguese. */
fun localized(english: Boolean, pt: String, en: String) = if (english) en else pt

/** The English text when the language chosen on a settings page is "en", otherwise the Portuguese. */
fun localized(languageChoice: State<String>, pt: String, en: String): String =
    if (languageChoice.value == "en") en else pt

/** The English text when en is set, otherwise the Portuguese. */
internal fun pick(en: Boolean, pt: String, english: String) = if (en) english else pt
