/*
 * Pairs an optional LocalVoice with whether a profile matched.
 */
package br.com.calvizo.app

data class VoiceChoice(val voice: LocalVoice?, val profileMatched: Boolean)
