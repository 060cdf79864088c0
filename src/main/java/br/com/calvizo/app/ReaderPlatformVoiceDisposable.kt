/*
 * Adapts a platform choice voice into a Compose disposal result that closes the voice on dispose.
 */
package br.com.calvizo.app

import androidx.compose.runtime.DisposableEffectResult

private class ReaderPlatformVoiceDisposable(private val voice: ReaderPlatformChoiceVoice) : DisposableEffectResult { override fun dispose() { voice.close() } }
