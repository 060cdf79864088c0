/*
 * Keeps wallet rows whose provider, package, filter labels, entry kind, refund words, amounts and
 * dates, joined and normalized into one string, contain every query word as a substring.
 */
package br.com.calvizo.app

import java.text.Normalizer

/** Accent-insensitive search that keeps rows whose text contains every query word. */
object WalletSearchR361 {
    /**
     * Decomposes to NFD and strips combining marks, so "Estórno" and "estorno" both become
     * "estorno".
     */
    private fun text(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "").lowercase().trim()

    fun filter(rows: List<UnifiedWalletRowR342>, query: String, en: Boolean): List<UnifiedWalletRowR342> {
        // The query is capped at 120 characters, and a blank query returns all rows unchanged.
        val terms = text(query.take(120)).split(Regex("\\s+")).filter(String::isNotBlank)
        if (terms.isEmpty()) return rows
        return rows.filter { row ->
            val detail = row.detail
            val date = listOfNotNull(detail.offeredAt, row.receivedAt, detail.completedAt)
                .filter { it > 0 }.map(::agendaTime)
            val searchable = buildList {
                add(FinancialPeriodPresentation.provider(detail, en))
                add(detail.packageName.orEmpty())
                addAll(row.filters.map { walletFilterLabelR342(it, en) })
                add(if (detail.manualEntry == true) "manual" else if (en) "offer" else "cartão oferta")
                if ((detail.refundedAmount ?: 0.0) > 0.0) add(if (en) "refund refunded" else "estorno estornado devolvido")
                listOfNotNull(row.offeredAmount, row.receivedAmount, detail.originalReceivedAmount,
                    detail.netReceivedAmount, detail.refundedAmount?.takeIf { it > 0.0 }).forEach {
                    // Each amount is added both formatted and as a raw number with a comma
                    // decimal, so 12.5 also matches "12,5".
                    add(DisplayAmounts.money(it)); add(it.toString().replace('.', ','))
                }
                addAll(date)
            }.joinToString(" ").let(::text)
            terms.all(searchable::contains)
        }
    }
}
