/*
 * Describes an attachment by id, MIME type and byte size, with optional raw image bytes.
 */
package br.com.calvizo.app

data class MessageAsset(
    val id: String,
    val mime: String,
    val bytes: Int,
    val image: ByteArray? = null
)
