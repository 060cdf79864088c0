/*
 * Owner, current bundle (null when unavailable) and validated past receipts.
 */
package br.com.calvizo.app

data class LegalSnapshot(val owner: String, val bundle: LegalBundle?, val receipts: List<LegalReceipt>)
