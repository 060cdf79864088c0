/*
 * Bundles an attachment save callback with its current status message.
 */
package br.com.calvizo.app

data class MessageAttachmentSaver(val save: (Pair<String, ByteArray>, String) -> Unit, val message: String)
