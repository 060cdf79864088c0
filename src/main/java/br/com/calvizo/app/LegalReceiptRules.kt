/*
 * Checks that a legal-acceptance receipt is well formed and matches a bundle, and renders it as
 * plain text in Portuguese or English. valid checks the receipt's id, bundle id and hash formats,
 * its timestamp and its terms/privacy pair, without document content. matches runs valid before
 * comparing against a bundle, and text throws unless valid passes.
 */
package br.com.calvizo.app

import java.security.MessageDigest
import java.time.Instant
import java.util.UUID

object LegalReceiptRules {
    /**
     * Round-tripping through UUID.fromString rejects shortened forms that it parses, because
     * toString always gives the padded 36-character form. Upper-case input still passes, because
     * only the input is lowercased.
     */
    fun uuid(value: String): Boolean = runCatching { UUID.fromString(value).toString() == value.lowercase() }.getOrDefault(false)
    /**
     * Accepts exactly 64 lowercase hex digits, the form sha256 produces; upper-case digits fail.
     */
    fun hash(value: String): Boolean = Regex("[a-f0-9]{64}").matches(value)
    /**
     * Each digest byte becomes two lowercase hex digits, so the 32-byte digest yields 64
     * characters that pass hash.
     */
    fun sha256(text: String): String = MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray())
        .joinToString("") { "%02x".format(it) }

    /**
     * The size check plus the id set rejects duplicates: two "terms" entries give the set
     * {"terms"} and fail.
     */
    fun documents(values: List<LegalDocument>, withContent: Boolean): Boolean =
        values.size == 2 &&
        values.map { it.id }.toSet() == setOf("terms", "privacy") &&
        values.all {
            // withContent = false, as used by valid, skips the content length and digest checks,
            // since receipts carry documents without content.
            it.title.length in 1..120 &&
            it.version.length in 1..64 &&
            hash(it.sha256) &&
            (!withContent || (it.content.length in 20..40_000 && sha256(it.content) == it.sha256))
        }

    fun valid(receipt: LegalReceipt): Boolean =
        uuid(receipt.id) &&
        uuid(receipt.bundleId) &&
        hash(receipt.hash) &&
        runCatching { Instant.parse(receipt.acceptedAt) }.isSuccess &&
        documents(receipt.documents, withContent = false)

    // Receipts store documents without content, so the bundle's documents are compared with content blanked.
    fun matches(receipt: LegalReceipt, bundle: LegalBundle): Boolean =
        valid(receipt) &&
        receipt.bundleId == bundle.id &&
        receipt.hash == bundle.hash &&
        receipt.documents.sortedBy { it.id } == bundle.documents.map { it.copy(content = "") }.sortedBy { it.id }

    fun text(receipt: LegalReceipt, language: String = "pt"): String {
        // Throws IllegalArgumentException for an invalid receipt, so callers needing no exception
        // should check valid first.
        require(valid(receipt))
        // Every language other than exactly "en" produces the Portuguese text.
        val english = language == "en"
        val builder = StringBuilder()
        builder.appendLine(if (english) "DRIVEMAX · ACCEPTANCE RECEIPT" else "DRIVEMAX · COMPROVANTE DE ACEITE")
        builder.appendLine((if (english) "Receipt: " else "Registro: ") + receipt.id)
        builder.appendLine((if (english) "Server date (UTC): " else "Data do servidor (UTC): ") + receipt.acceptedAt)
        builder.appendLine((if (english) "Bundle: " else "Conjunto: ") + receipt.bundleId)
        builder.appendLine((if (english) "Bundle SHA-256: " else "SHA-256 do conjunto: ") + receipt.hash)
        builder.appendLine(
            if (english) "Actions: acceptance of the Terms of Use; acknowledgement of the Privacy Policy."
            else "Ações: aceite dos Termos de Uso; ciência da Política de Privacidade."
        )
        receipt.documents.forEach {
            // Only titles go through UiStrings.translate; versions and hashes are printed as
            // stored.
            val title = UiStrings.translate(it.title, language)
            val version = if (english) "version" else "versão"
            // Each document adds two lines: a title and version line, then its SHA-256 line.
            builder.appendLine("$title · $version ${it.version}\nSHA-256: ${it.sha256}")
        }
        // append rather than appendLine, so the text has no trailing newline.
        builder.append(
            if (english) "This does not authorize marketing, screen reading, camera or audio. These permissions are separate."
            else "Não autoriza marketing, leitura de tela, câmera ou áudio. Essas permissões são separadas."
        )
        return builder.toString()
    }
}
