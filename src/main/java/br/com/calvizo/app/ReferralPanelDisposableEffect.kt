/*
 * Disposal bumps the shared generation counter, so invite work started under the old value
 * discards its results.
 */
package br.com.calvizo.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState

internal class ReferralPanelDisposableEffect(private val generation: MutableIntState) : DisposableEffectResult { override fun dispose() { generation.intValue = generation.intValue + 1 } }
