/*
 * Holds one legal text's version and digest; content defaults to empty.
 */
package br.com.calvizo.app

data class LegalDocument(
    val id: String,
    val title: String,
    val version: String,
    val sha256: String,
    val content: String = ""
)
