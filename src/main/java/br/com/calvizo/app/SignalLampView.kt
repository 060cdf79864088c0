/*
 * Draws one round signal lamp from a color and an active flag. onSizeChanged sets the center and
 * radius and builds the lens and bezel shaders, plus a halo only when active. onDraw then stacks
 * halo, shadow, bezel, rim, lens, outline and highlights with one shared Paint. pulseStrength dims
 * the active lamp's halo and lens.
 */
package br.com.calvizo.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Glass lamp drawn with gradient shaders. */
class SignalLampView(
    context: Context,
    private val color: Int,
    private val active: Boolean,
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var radius = 1f
    private var centerX = 0f
    private var centerY = 0f
    private var lens: Shader? = null
    private var bezel: Shader? = null
    private var halo: Shader? = null

    var pulseStrength: Float = 1f
        set(value) {
            // Clamped so an active lamp never fades out fully: 0 becomes 0.06. Setting the same
            // value again skips invalidate.
            val next = value.coerceIn(0.06f, 1f)
            if (field == next) return
            field = next
            if (active) invalidate()
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val d = resources.displayMetrics.density
        // Half the smaller side minus a 2.5dp margin, at least 1px. For example, 100x80 px at
        // density 2 gives 40 - 5 = 35.
        radius = (minOf(w, h) / 2f - 2.5f * d).coerceAtLeast(1f)
        centerX = w / 2f
        centerY = h / 2f

        val power = if (active) 1f else 0.24f
        // Inactive lamps ignore the constructor color and use a fixed dark core.
        val coreColor = if (active) {
            Color.rgb(
                (Color.red(color) * power).toInt(),
                (Color.green(color) * power).toInt(),
                (Color.blue(color) * power).toInt(),
            )
        } else {
            Color.rgb(38, 59, 55)
        }
        val shadowColor = Color.rgb(
            Color.red(coreColor) / 3,
            Color.green(coreColor) / 3,
            Color.blue(coreColor) / 3,
        )
        val highlight = if (active) Color.WHITE else Color.rgb(115, 130, 126)
        // The light source sits up and to the left. A radius of 1.5x lets the darkest stop fall
        // beyond the lens edge.
        lens = RadialGradient(
            centerX - radius * 0.30f,
            centerY - radius * 0.38f,
            radius * 1.50f,
            intArrayOf(highlight, coreColor, shadowColor, Color.rgb(2, 10, 8)),
            floatArrayOf(0f, 0.32f, 0.78f, 1f),
            Shader.TileMode.CLAMP,
        )
        bezel = LinearGradient(
            0f,
            centerY - radius - 2f * d,
            0f,
            centerY + radius + 2f * d,
            intArrayOf(
                Color.rgb(211, 226, 221),
                Color.rgb(63, 84, 77),
                Color.rgb(5, 16, 12),
                Color.rgb(125, 148, 138),
            ),
            floatArrayOf(0f, 0.30f, 0.75f, 1f),
            Shader.TileMode.CLAMP,
        )
        // The color stays opaque to 38% of a radius 4dp past the lens, then fades to transparent.
        halo = if (active) RadialGradient(
            centerX,
            centerY,
            radius + 4f * d,
            intArrayOf(Color.rgb(Color.red(color), Color.green(color), Color.blue(color)), Color.TRANSPARENT),
            floatArrayOf(0.38f, 1f),
            Shader.TileMode.CLAMP,
        ) else null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val d = resources.displayMetrics.density
        val cx = centerX
        val cy = centerY
        // The same Paint carries shader, style and alpha between layers and frames, so each layer
        // resets what it needs.
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.alpha = 255

        if (active) {
            paint.shader = halo
            // The halo alpha follows the pulse: 1 gives 220, and the 0.06 minimum gives 13.
            paint.alpha = (220 * pulseStrength).toInt()
            canvas.drawCircle(cx, cy, radius + 4f * d, paint)
        }

        paint.shader = null
        // Setting a color also sets alpha, so the shadow uses 210.
        paint.color = Color.argb(210, 0, 0, 0)
        canvas.drawCircle(cx + 0.45f * d, cy + 0.85f * d, radius + 2.4f * d, paint)

        paint.shader = bezel
        // Alpha is restored after the color change. The next dark disc covers all of the bezel
        // except its outer 1.45dp.
        paint.alpha = 255
        canvas.drawCircle(cx, cy, radius + 1.8f * d, paint)
        paint.shader = null
        paint.color = Color.rgb(2, 10, 8)
        canvas.drawCircle(cx, cy, radius + 0.35f * d, paint)

        // Maps the pulse range 0.06..1 to about 0.17..1. For example, 0.5 gives 0.56 and a lens
        // alpha of 142.
        val luminance = if (active) 0.12f + pulseStrength * 0.88f else 1f
        paint.style = Paint.Style.FILL
        paint.shader = lens
        paint.alpha = (255 * luminance).toInt()
        canvas.drawCircle(cx, cy, radius, paint)

        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 0.7f * d
        paint.color = if (active) Color.argb((240 * luminance).toInt(), 225, 255, 240) else Color.rgb(71, 83, 79)
        canvas.drawCircle(cx, cy, radius, paint)

        paint.style = Paint.Style.FILL
        paint.color = Color.argb(if (active) (185 * luminance).toInt() else 90, 255, 255, 255)
        canvas.drawOval(cx - radius * 0.58f, cy - radius * 0.72f, cx + radius * 0.42f, cy - radius * 0.20f, paint)
        paint.color = Color.argb(if (active) (235 * luminance).toInt() else 145, 255, 255, 255)
        canvas.drawCircle(cx - radius * 0.36f, cy - radius * 0.43f, radius * 0.14f, paint)
    }
}
