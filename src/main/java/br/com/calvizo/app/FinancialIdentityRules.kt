/*
 * Builds an alias map from id-to-referenced-id pairs and leaves out any id whose links are more
 * than a single one-step mapping.
 */
package br.com.calvizo.app

object FinancialIdentityRules {
    data class Links(val aliases: Map<String, String>, val ambiguous: Set<String>) {
        fun canonical(id: String): String = aliases[id] ?: id
    }

    fun links(relations: List<Pair<String, String?>>): Links {
        val candidates = relations
            .mapNotNull { (id, referenced) ->
                if (referenced.isNullOrBlank() || referenced == "null" || referenced == id) null
                else id to referenced
            }
            .distinct()
        val origins = candidates.map { it.first }.toSet()
        val targets = candidates.map { it.second }.toSet()
        // Example: with A→B and B→C, B is blocked because it is both an origin and a target. The
        // loop below then blocks A and C, so no alias remains.
        val blocked = origins.intersect(targets).toMutableSet()
        // An id that references two different targets blocks itself and both targets.
        candidates.groupBy { it.first }
            .filterValues { it.size > 1 }
            .values
            .flatten()
            .forEach {
                blocked.add(it.first)
                blocked.add(it.second)
            }
        // Spreads blocking along every pair until no new id joins.
        do {
            val previous = blocked.size
            candidates.filter { blocked.contains(it.first) || blocked.contains(it.second) }.forEach {
                blocked.add(it.first)
                blocked.add(it.second)
            }
        } while (previous != blocked.size)
        return Links(candidates.filter { it.first !in blocked && it.second !in blocked }.toMap(), blocked)
    }
}
