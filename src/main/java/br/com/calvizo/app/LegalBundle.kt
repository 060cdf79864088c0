/*
 * Versioned set of legal documents with a hash and acceptance flag.
 */
package br.com.calvizo.app

data class LegalBundle(
    val id: String,
    val version: String,
    val hash: String,
    val documents: List<LegalDocument>,
    val accepted: Boolean
)
