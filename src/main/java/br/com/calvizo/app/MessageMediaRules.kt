/*
 * Holds the fixed rules for message media: per-type size caps, SHA-256 hashing, labels and file
 * extensions, a size-capped stream reader, and a check on download links. Callers use these rules
 * to validate uploads and to build the appearance JSON that ties a theme, an optional background
 * and attachments to a message.
 */
package br.com.calvizo.app

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

object MessageMediaRules {
    const val LIMIT = 10 * 1024 * 1024

    /**
     * Images are capped at 5 MiB and documents and videos at 10 MiB; any other type gets 0, which
     * rejects it wherever the check is 1..limit.
     */
    fun limit(mime: String) = when (mime) {
        "image/jpeg", "image/png" -> 5 * 1024 * 1024
        "application/pdf", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "video/mp4", "video/webm" -> LIMIT
        else -> 0
    }

    /**
     * Produces 64 lowercase hex characters; masking each byte with 255 keeps negative bytes from
     * printing as sign-extended values.
     */
    fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it.toInt() and 255) }

    /**
     * Returns null when there is no theme, background or attachment. Otherwise it starts from the
     * approved theme, "original" by default; the !! throws if that lookup yields null.
     */
    fun appearance(theme: String?, background: MessageAsset?, attachments: List<MessageAsset>): JSONObject? {
        require(attachments.size <= 3 && attachments.map { it.id }.distinct().size == attachments.size)
        require((attachments + listOfNotNull(background)).all { AdminRules.validId(it.id) && it.bytes in 1..limit(it.mime) })
        // A background must be an image and cannot also appear among the attachments.
        require(background == null || background.mime.startsWith("image/") && attachments.none { it.id == background.id })
        if (theme == null && background == null && attachments.isEmpty()) return null
        return ApprovedMessageBackgrounds.appearance(theme ?: "original")!!.apply {
            background?.let { put("background_asset", it.id) }
            if (attachments.isNotEmpty()) put("attachments", JSONArray(attachments.map { it.id }))
        }
    }

    /**
     * Unknown types fall back to the "FOTO" label.
     */
    fun label(mime: String) = when (mime) {
        "image/jpeg", "image/png" -> "FOTO"
        "application/pdf" -> "PDF"
        "application/msword" -> "DOC"
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> "DOCX"
        "video/mp4" -> "MP4"
        "video/webm" -> "WEBM"
        else -> "FOTO"
    }

    /**
     * Documents and videos reuse the lowercased label, so "application/msword" gives "doc"; these
     * extensions match the ones downloadUrl accepts.
     */
    fun extension(mime: String) = if (mime == "image/jpeg") "jpg" else if (mime == "image/png") "png" else label(mime).lowercase()

    fun read(input: InputStream, limit: Int): ByteArray {
        require(limit in 1..LIMIT)
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // The size check runs before each write, so the buffer never grows past limit. A
            // stream of exactly limit bytes succeeds, and one more byte throws.
            if (out.size() + read > limit) throw AuthFailure("O arquivo ultrapassa o tamanho permitido.")
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    // Accepts only signed message-media storage links on the project host, without port, user info or fragment.
    fun downloadUrl(url: String): Boolean = runCatching {
        val uri = URI(url)
        val host = URI(AuthConfig.base("https://media-project.example")).host
        // A port of -1 means no port was written in the URL. Any parse error makes the whole check
        // return false through runCatching.
        uri.scheme == "https" && uri.host == host && uri.port == -1 && uri.rawUserInfo == null && uri.rawFragment == null &&
            uri.rawPath.matches(Regex("/storage/v1/object/sign/message-media/[a-f0-9-]{36}/[a-f0-9-]{36}\\.(jpg|png|pdf|mp4|webm|doc|docx)")) &&
            uri.rawQuery?.startsWith("token=") == true
    }.getOrDefault(false)
}
