/*
 * Builds one Typeface per font key and numeric weight from a bundled font resource or the system
 * sans-serif, and unknown keys fall back to Liberation Sans.
 */
package br.com.calvizo.app

import android.content.Context
import android.graphics.Typeface
import android.os.Build

/** Caches typefaces by font key and weight. */
object OverlayFonts {
    private val cache = mutableMapOf<String, Typeface>()

    /**
     * Synchronization lets concurrent callers share the map, so each key/weight pair is built
     * once.
     */
    @Synchronized
    fun face(context: Context, key: String, weight: Int): Typeface {
        val id = "$key/$weight"
        cache[id]?.let { return it }
        val base = when (key) {
            "roboto" -> Typeface.create("sans-serif", Typeface.NORMAL)
            "inter" -> context.resources.getFont(R.font.inter_variable)
            "atkinson" -> context.resources.getFont(
                if (weight >= 600) R.font.atkinson_bold else R.font.atkinson_regular
            )
            else -> context.resources.getFont(
                if (weight >= 600) R.font.liberation_sans_bold else R.font.liberation_sans_regular
            )
        }
        // From SDK 28, the exact numeric weight is applied; older versions only offer bold or
        // normal, split at 600.
        val typeface = if (Build.VERSION.SDK_INT >= 28) {
            Typeface.create(base, weight, false)
        } else {
            Typeface.create(base, if (weight >= 600) Typeface.BOLD else Typeface.NORMAL)
        }
        cache[id] = typeface
        return typeface
    }
}
