package br.com.calvizo.app

import android.content.SharedPreferences
import org.json.JSONObject

/** The per-model look of the offer card (palette, spacing, numbers, border, font, pulse), kept as one JSON per model. */
object CompactModelPreferences {
    data class Style(
        val palette: String,
        val gap: Int,
        val numberSize: Int,
        val transparency: Int,
        val border: Int,
        val font: String,
        val pulse: Boolean,
        val intensity: Int,
        val interval: Int,
    )

    val palettes: Map<String, String> get() = OverlayLook.backgrounds

    fun key(model: String) = "overlay_style_$model"

    private fun numberRange(model: String) = if (model == "trio") 30..64 else 22..30

    fun defaults(model: String) = Style(
        palette = "app", gap = 5, numberSize = if (model == "trio") 44 else 26, transparency = 0,
        border = 4, font = OverlayLook.fontKey(null, model), pulse = true, intensity = 70, interval = 1400,
    )

    fun normalized(style: Style, model: String) = style.copy(
        palette = OverlayLook.backgroundKey(style.palette, model),
        gap = style.gap.coerceIn(4, 9),
        numberSize = style.numberSize.coerceIn(numberRange(model)),
        transparency = DisplayPreferences.overlayTransparency(style.transparency),
        border = OverlayLook.borderWidth(style.border),
        font = OverlayLook.fontKey(style.font, model),
        intensity = OverlayLook.intensity(style.intensity),
        interval = OverlayLook.interval(style.interval),
    )

    fun read(prefs: SharedPreferences, model: String): Style {
        val base = defaults(model)
        val saved = runCatching { JSONObject(prefs.getString(key(model), null) ?: return base) }.getOrNull() ?: return base
        return normalized(Style(
            saved.optString("palette", base.palette), saved.optInt("gap", base.gap),
            saved.optInt("numberSize", base.numberSize), saved.optInt("transparency", base.transparency),
            saved.optInt("border", base.border), saved.optString("font", base.font),
            saved.optBoolean("pulse", base.pulse), saved.optInt("intensity", base.intensity),
            saved.optInt("interval", base.interval),
        ), model)
    }

    fun save(prefs: SharedPreferences, model: String, style: Style) {
        val s = normalized(style, model)
        prefs.edit().putString(key(model), JSONObject()
            .put("palette", s.palette).put("gap", s.gap).put("numberSize", s.numberSize)
            .put("transparency", s.transparency).put("border", s.border).put("font", s.font)
            .put("pulse", s.pulse).put("intensity", s.intensity).put("interval", s.interval)
            .toString()).apply()
    }

    fun backgroundColor(style: Style, model: String): Int =
        OverlayLook.background(style.palette, null, OverlayLook.baseBackground(model))
}
