/*
 * Holds the overlay's look options and color math. It offers labelled background and font choices
 * and resolves saved keys or model names to colors and fonts. It also picks a readable ink color,
 * clamps border width, intensity and interval, and computes a pulse curve.
 */
package br.com.calvizo.app

object OverlayLook {
    /**
     * linkedMapOf keeps insertion order, so options appear in this order; keys are the saved
     * values and values are the labels.
     */
    val backgrounds = linkedMapOf(
        "app" to "Atual do modelo",
        "graphite" to "Grafite",
        "emerald" to "Esmeralda",
        "petrol" to "Petróleo",
        "ivory" to "Marfim",
        "blue" to "Azul",
        "wine" to "Vinho"
    )
    val fonts = linkedMapOf(
        "legacy" to "Clássica",
        "roboto" to "Roboto",
        "inter" to "Inter",
        "atkinson" to "Atkinson Hyperlegible"
    )

    /**
     * A null or unknown saved key falls back to "app"; model is not consulted here.
     */
    fun backgroundKey(saved: String?, model: String): String =
        saved?.takeIf { backgrounds.containsKey(it) } ?: "app"

    /**
     * A known saved font wins; otherwise the model picks a default, so fontKey(null, "strip_v2")
     * gives "inter" and an unknown model gives "legacy".
     */
    fun fontKey(saved: String?, model: String): String = saved?.takeIf { fonts.containsKey(it) } ?: when (model) {
        "panel_v2", "technical", "tower_v2" -> "atkinson"
        "strip", "strip_v2" -> "inter"
        else -> "legacy"
    }

    /**
     * This accepts surrounding spaces and an optional '#', so " #a1b2c3 " becomes "#A1B2C3", while
     * "abc" gives null.
     */
    fun normalizeHex(value: String): String? =
        value.trim().removePrefix("#").takeIf { it.matches(Regex("[0-9a-fA-F]{6}")) }?.let { "#" + it.uppercase() }

    /**
     * "app" and unknown keys return the caller's app color; custom is not used.
     */
    fun background(key: String, custom: String?, app: Int): Int = when (key) {
        "graphite" -> 0xff93a2b5.toInt()
        "emerald" -> 0xff24c88b.toInt()
        "petrol" -> 0xff1fabc5.toInt()
        "ivory" -> 0xfffffdf7.toInt()
        "blue" -> 0xff4b82ff.toInt()
        "wine" -> 0xffe44f80.toInt()
        else -> app
    }

    fun baseBackground(model: String): Int = when (model) {
        "strip_v2" -> 0xfffffdf7.toInt()
        "strip" -> 0xff123d33.toInt()
        "technical" -> 0xff1c2937.toInt()
        "tower_v2" -> 0xff092c37.toInt()
        "column" -> 0xff123d33.toInt()
        else -> 0xffeaf8f0.toInt()
    }

    /** Scales each color channel to a fifth, keeping the alpha. */
    fun darken(color: Int): Int {
        // Each channel is shifted down, masked and rounded; 0xff24c88b gives 36→7, 200→40 and
        // 139→28, resulting in 0xff07281c.
        fun channel(shift: Int): Int = kotlin.math.round(((color ushr shift) and 255) * .2).toInt()
        // Masking with the inverted 0xffffff keeps only the alpha byte.
        return (color and 0xffffff.inv()) or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
    }

    fun borderWidth(value: Int): Int = value.coerceIn(2, 8)

    /**
     * Known background keys have their own border color, while "app" or unknown keys fall back to
     * a color chosen by model.
     */
    fun borderColor(key: String, model: String): Int = when (key) {
        "emerald" -> 0xff35e6a1.toInt()
        "petrol" -> 0xff55cee2.toInt()
        "blue" -> 0xff7da4ff.toInt()
        "wine" -> 0xfff68eaf.toInt()
        "ivory" -> 0xffe4d4a4.toInt()
        "graphite" -> 0xff8295ab.toInt()
        else -> when (model) {
            "technical" -> 0xff769487.toInt()
            "strip", "original" -> 0xff22efa0.toInt()
            else -> 0xff718279.toInt()
        }
    }

    /**
     * This computes sRGB relative luminance: each channel is linearized, then weighted, giving 0
     * for black and 1 for white.
     */
    fun luminance(color: Int): Double {
        fun channel(shift: Int): Double {
            val value = ((color shr shift) and 255) / 255.0
            return if (value <= .04045) value / 12.92 else Math.pow((value + .055) / 1.055, 2.4)
        }
        return .2126 * channel(16) + .7152 * channel(8) + .0722 * channel(0)
    }

    /**
     * Light backgrounds above 0.179 get dark ink; ivory scores near 0.98, so its ink is dark.
     */
    fun ink(color: Int): Int = if (luminance(color) > .179) 0xff101c18.toInt() else 0xffffffff.toInt()

    fun intensity(value: Int): Int = value.coerceIn(40, 100)

    fun interval(value: Int): Int = value.coerceIn(900, 1800)

    fun pulse(phase: Double, intensity: Int): Float {
        val strength = intensity(intensity) / 100.0
        // The wave is 0 at phases 0 and 1 and reaches 1 at 0.5. Intensity 40 dips to 0.6 at
        // mid-phase, and intensity 100 would reach 0, so it is held at 0.06.
        val wave = (1.0 - Math.cos(2.0 * Math.PI * phase)) / 2.0
        return (1.0 - strength * wave).toFloat().coerceIn(.06f, 1f)
    }

    fun description(model: String): String = when (model) {
        "column" -> "Modelo compacto em coluna, com luzes na lateral."
        "tower_v2" -> "Torre compacta, com luzes na lateral e indicadores ao lado."
        "strip" -> "Modelo compacto em faixa, com luzes e indicadores alinhados."
        "panel_v2" -> "Painel compacto, com luzes verticais e indicadores ao lado."
        "technical" -> "Modelo técnico compacto, com indicadores organizados."
        "strip_v2" -> "Faixa compacta, com luzes horizontais e valores em linha."
        else -> "Modelo original compacto, com luzes e indicadores essenciais."
    }
}
