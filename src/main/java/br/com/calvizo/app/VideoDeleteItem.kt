/*
 * Pairs one recording name with the outcome of its delete attempt.
 */
package br.com.calvizo.app

data class VideoDeleteItem(val name: String, val status: VideoDeleteStatus)
