package br.com.calvizo.app

import java.util.UUID

data class PendingMessageMedia(
    val uri: String,
    val purpose: String,
    val request: String = UUID.randomUUID().toString()
) {
    init {
        require(uri.startsWith("content://") && purpose in setOf("background", "attachment") && AdminRules.validId(request))
    }
}
