/*
 * Pulses the signal lamps and tagged signal bars inside a hosted preview card. configurePulse
 * stores the style and, when the card changed, rescans the child tree for SignalLampView instances
 * and views tagged "trio_signal_bar"; restartPulse then swaps in a new endless animator. The
 * animator runs only while the host is attached and style.pulse is set, so attaching restarts it
 * and detaching cancels it.
 */
package br.com.calvizo.app

import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout

class PreviewHost(context: Context) : FrameLayout(context) {
    var animator: ValueAnimator? = null
        private set
    var key: Any? = null
    private var pulseStyle: CompactModelPreferences.Style? = null
    private var lamps: List<SignalLampView> = emptyList()
    private var bars: List<View> = emptyList()

    /** Restart the pulse only when the card changed or the pulse settings
     *  differ; otherwise keep the running animator. */
    fun configurePulse(style: CompactModelPreferences.Style, cardChanged: Boolean = false) {
        // Compare by value, not reference: an equal style must not restart the animator.
        val changed = pulseStyle?.let { it.pulse != style.pulse ||
            it.interval != style.interval || it.intensity != style.intensity } ?: true
        pulseStyle = style
        if (cardChanged) {
            // The target lists are cached, so without cardChanged a swapped card keeps pulsing the
            // old views.
            val collected = mutableListOf<SignalLampView>()
            val collectedBars = mutableListOf<View>()
            fun walk(v: View) {
                if (v is SignalLampView) collected.add(v)
                if (v.tag == "trio_signal_bar") collectedBars.add(v)
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            for (i in 0 until childCount) walk(getChildAt(i))
            lamps = collected
            bars = collectedBars
        }
        // A first call has no previous style, so it counts as changed.
        if (cardChanged || changed) restartPulse()
    }

    /**
     * Strength 0 gives bars an alpha of 0.55, and strength 1 gives 1.0.
     */
    private fun applyStrength(strength: Float) {
        for (lamp in lamps) lamp.pulseStrength = strength
        // Bars pulse too but never fade below 55% alpha.
        for (bar in bars) bar.alpha = 0.55f + 0.45f * strength
    }

    private fun restartPulse() {
        animator?.cancel()
        animator = null
        // Lamps and bars stay at full strength whenever no pulse runs.
        applyStrength(1f)
        val style = pulseStyle ?: return
        // While detached, onAttachedToWindow retries the start.
        if (!style.pulse || !isAttachedToWindow) return
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            // Each 0-to-1 sweep lasts interval milliseconds and repeats forever.
            duration = style.interval.toLong()
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                applyStrength(OverlayLook.pulse((it.animatedValue as Float).toDouble(), style.intensity))
            }
            start()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        restartPulse()
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }
}
