/*
 * Suspending extension that jumps a Compose ScrollState to offset zero.
 */
package br.com.calvizo.app

import androidx.compose.foundation.ScrollState

/**
 * Jumps without animation and must run inside a coroutine.
 */
suspend fun ScrollState.scrollToTop() = scrollTo(0)
