/*
 * Record of one acceptance: which bundle, its hash, timestamp and documents.
 */
package br.com.calvizo.app

data class LegalReceipt(
    val id: String,
    val bundleId: String,
    val hash: String,
    val acceptedAt: String,
    val documents: List<LegalDocument>
)
