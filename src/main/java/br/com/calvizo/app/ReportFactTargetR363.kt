/*
 * Pairs an owner's service and its fingerprint with the stored fact, which may be null.
 */
package br.com.calvizo.app

data class ReportFactTargetR363(
    val owner: String,
    val original: ReportServiceR363,
    val sourceFingerprint: String,
    val storedFact: ReportFactR363?,
    val storeVersion: String
)
