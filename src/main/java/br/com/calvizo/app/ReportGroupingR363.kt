/*
 * Groups events by key into at most max report groups, ordered by earliest at and then by key.
 * Each group adds up event counts, spans from the earliest at to the latest end-or-at, and totals
 * cents per amountKind. When there are more groups than max, the later ones fold into one trailing
 * group.
 */
package br.com.calvizo.app

object ReportGroupingR363 {
    data class Event(
        val key: String,
        val cents: Long?,
        val at: Long?,
        val end: Long? = null,
        val count: Int = 1,
        val amountKind: String = "Valor informado",
    )

    fun compact(events: List<Event>, max: Int = 8): List<ReportGroupR363> {
        require(max in 1..8)
        /**
         * Groups with no at value sort last because of Long.MAX_VALUE, and ties fall back to key
         * order.
         */
        val base = events.groupBy { it.key }.entries.sortedWith(compareBy({ it.value.mapNotNull(Event::at).minOrNull() ?: Long.MAX_VALUE }, { it.key }))
        if (base.size <= max) return base.map { compactGroup(it) }
        // Keep the first (max - 1) groups and merge the rest into one trailing group
        val prefixCount = max - 1
        /**
         * With max 3 and 5 keys, the third to fifth keys merge into one fallback group, giving 3
         * groups.
         */
        val remainder = base.drop(prefixCount).flatMap { it.value }
        val prefix = base.take(prefixCount).map { compactGroup(it) }
        val fallback = ReportGroupR363(
            title = "Demais eventos",
            quantity = remainder.sumOf { it.count },
            fields = compactFields(remainder),
            start = remainder.mapNotNull(Event::at).minOrNull(),
            end = remainder.mapNotNull { it.end ?: it.at }.maxOrNull(),
        )
        return prefix + fallback
    }

    private fun compactGroup(entry: Map.Entry<String, List<Event>>): ReportGroupR363 {
        val items = entry.value
        return ReportGroupR363(
            title = entry.key,
            quantity = items.sumOf { it.count },
            fields = compactFields(items),
            start = items.mapNotNull(Event::at).minOrNull(),
            end = items.mapNotNull { it.end ?: it.at }.maxOrNull(),
        )
    }

    /**
     * A kind's total is null if any of its events lacks cents, and Math.addExact throws
     * ArithmeticException on overflow.
     */
    private fun compactFields(items: List<Event>): List<Pair<String, ReportValueR363>> =
        items.groupBy(Event::amountKind)
            .entries
            .sortedBy { it.key }
            .map { entry ->
                entry.key to ReportValueR363.money(if (entry.value.any { it.cents == null }) null else entry.value.fold(0L) { acc, event -> Math.addExact(acc, event.cents!!) })
            }
}
