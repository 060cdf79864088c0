package br.com.calvizo.app

import kotlinx.coroutines.delay

// Waits briefly before invoking the selection handler.
internal suspend fun selectAfterPause(onSelected: () -> Unit) {
    // Cancelling the coroutine during this pause skips onSelected.
    delay(240)
    onSelected()
}
