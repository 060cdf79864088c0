/*
 * Draws a round brand button: a white disc, or red with a red ring while recording, with the brand
 * drawable rasterised once into a square bitmap and centred on top. At construction, the rule
 * helper splits that bitmap into arc regions, and each region becomes a white mask keeping the
 * source alpha. When motion is allowed and the view is on screen, an infinite animator sweeps a
 * phase that sets each mask's glow alpha on every frame. Closing stops the animator, recycles all
 * bitmaps and makes later draws and motion updates do nothing.
 */
package br.com.calvizo.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.view.animation.LinearInterpolator

class DriveMaxFloatingBrandView(
    context: Context,
    brandResourceId: Int
) : View(context), AutoCloseable {
    /**
     * Bounds are in the coordinates of the rasterised bitmap, and onDraw scales them into the
     * target rect.
     */
    private data class Mask(val bitmap: Bitmap, val bounds: FloatingBrandShortcutRules.Box)

    /**
     * Declared before the other fields because the source bounds and the init block both read its
     * size.
     */
    private val original = renderOriginal(brandResourceId)
    private val masks: List<Mask>
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val target = RectF()
    private val sourceBounds = Rect(0, 0, original.width, original.height)
    private var animator: ValueAnimator? = null
    private var phase = 0f
    private var recording = false
    private var disposed = false
    private var allowed = false

    fun motionAllowed(value: Boolean) { allowed = value; updateMotion() }

    /**
     * Unlike motionAllowed, this acts only on a real change and also repaints for the colour
     * switch.
     */
    fun recordingState(value: Boolean) { if (recording != value) { recording = value; updateMotion(); invalidate() } }

    init {
        val colors = IntArray(original.width * original.height)
        original.getPixels(colors, 0, original.width, 0, 0, original.width, original.height)
        val signal = FloatingBrandShortcutRules.drawableSignalMask(
            original.width,
            original.height,
            colors
        )
        // Without a signal there are no masks, so the three-mask condition keeps the glow off.
        masks = signal?.arcs?.mapIndexedNotNull { index, arc ->
            val bitmap = Bitmap.createBitmap(arc.width, arc.height, Bitmap.Config.ARGB_8888)
            val pixels = IntArray(arc.width * arc.height)
            for (y in arc.top until arc.bottom) for (x in arc.left until arc.right) {
                val source = y * original.width + x
                // Membership maps each source pixel to an arc index; pixels of other arcs stay
                // zero, which is fully transparent.
                if (signal.membership[source] == index) {
                    // Keep the source alpha, paint the arc white.
                    pixels[(y - arc.top) * arc.width + x - arc.left] = colors[source] and 0xFF000000.toInt() or 0x00FFFFFF
                }
            }
            bitmap.setPixels(pixels, 0, arc.width, 0, 0, arc.width, arc.height)
            Mask(bitmap, arc)
        } ?: emptyList()
        setBackgroundColor(AndroidColor.TRANSPARENT)
        isClickable = true
        isLongClickable = true
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); updateMotion() }

    override fun onDetachedFromWindow() { animator?.cancel(); animator = null; super.onDetachedFromWindow() }

    override fun onWindowVisibilityChanged(visibility: Int) { super.onWindowVisibilityChanged(visibility); updateMotion() }

    private fun updateMotion() {
        // The arc glow only runs while allowed, with system animators enabled,
        // not recording, shown on screen and with all three arc masks present.
        val shouldAnimate = allowed && ValueAnimator.areAnimatorsEnabled() &&
            !recording && isAttachedToWindow && isShown &&
            masks.size == 3 && !disposed
        if (!shouldAnimate) {
            animator?.cancel(); animator = null; phase = 0f; invalidate(); return
        }
        // A running animator is kept, so repeated calls do not restart the phase.
        if (animator != null) return
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1_800L
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { phase = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    private fun renderOriginal(resId: Int): Bitmap {
        val drawable = requireNotNull(context.getDrawable(resId)).mutate()
        // For example, density 2.75 gives 193, which is raised to 256, and density 8 gives 560,
        // which is capped at 512; the bitmap is always square.
        val size = (70f * resources.displayMetrics.density + .5f).toInt().coerceIn(256, 512)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val old = Rect(drawable.bounds)
        try {
            FloatingBrandShortcutRules.drawableRasterBounds(drawable.intrinsicWidth, drawable.intrinsicHeight, size).let { drawable.setBounds(it.left, it.top, it.right, it.bottom) }
            drawable.draw(Canvas(bitmap))
        } catch (failure: Exception) { bitmap.recycle(); throw failure } finally { drawable.bounds = old }
        return bitmap
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (disposed) return
        val diameter = minOf(width, height).toFloat()
        // For example, a 100 by 100 view with a 256 bitmap gives a scale of about 0.336, so the
        // target is an 86-pixel square from 7 to 93.
        val scale = diameter * .86f / original.width
        target.set((width - original.width * scale) / 2f, (height - original.height * scale) / 2f, (width + original.width * scale) / 2f, (height + original.height * scale) / 2f)
        paint.style = Paint.Style.FILL
        paint.alpha = 255
        paint.color = if (recording) AndroidColor.rgb(0xFF, 0x4B, 0x4B) else AndroidColor.WHITE
        // The radius is one density pixel under half the smaller side, which keeps the disc off
        // the view edge.
        canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f - resources.displayMetrics.density, paint)
        if (recording) {
            paint.color = AndroidColor.rgb(0xFF, 0x4B, 0x4B)
            paint.alpha = 255
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 3f * resources.displayMetrics.density
            // Insetting by half the stroke width keeps the ring's outer edge on the disc's edge.
            canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f - resources.displayMetrics.density - paint.strokeWidth / 2f, paint)
            paint.style = Paint.Style.FILL
            paint.color = AndroidColor.WHITE
        }
        paint.alpha = 255
        canvas.drawBitmap(original, sourceBounds, target, paint)
        // Masks are drawn only while the animator exists, each placed by mapping its bitmap bounds
        // through the same scale and offset as the brand image.
        if (animator != null) masks.forEachIndexed { index, mask ->
            val bounds = mask.bounds
            val rect = RectF(target.left + bounds.left * scale, target.top + bounds.top * scale, target.left + bounds.right * scale, target.top + bounds.bottom * scale)
            paint.alpha = FloatingBrandShortcutRules.glowAlpha(phase, index)
            canvas.drawBitmap(mask.bitmap, null, rect, paint)
        }
        paint.alpha = 255
    }

    /**
     * This can be called more than once; after the first call it returns at once, and onDraw and
     * updateMotion no longer touch the recycled bitmaps.
     */
    override fun close() {
        if (disposed) return
        disposed = true
        animator?.cancel(); animator = null
        masks.forEach { it.bitmap.recycle() }
        original.recycle()
    }
}
