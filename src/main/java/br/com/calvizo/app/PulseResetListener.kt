package br.com.calvizo.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/**
 * Ao final da animação o pulso fica em repouso (força cheia, barras visíveis).
 */
internal class PulseResetListener(
    private val lamp: SignalLampView,
    private val resultBand: View,
    private val card: NativeOfferCard.Built
) : AnimatorListenerAdapter() {
    /**
     * This also runs after a cancel, so an interrupted pulse still leaves lamp, band and bars at
     * full strength.
     */
    override fun onAnimationEnd(animation: Animator) {
        lamp.pulseStrength = 1f
        resultBand.alpha = 1f
        card.pulseBars.forEach { it.alpha = 1f }
    }
}
