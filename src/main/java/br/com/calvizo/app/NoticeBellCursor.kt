/*
 * Remembers, per user, notice ids already announced; switching user clears the memory.
 */
package br.com.calvizo.app

/** Lembra avisos já chamados por usuário. */
class NoticeBellCursor {
    private var owner: String? = null
    private val played = LinkedHashSet<String>()

    @Synchronized
    fun unseen(user: String, ids: Set<String>): Set<String> {
        if (user != owner) {
            owner = user
            played.clear()
        }
        return ids - played
    }

    @Synchronized
    fun acknowledge(user: String, ids: Set<String>): Boolean {
        // Acknowledging for a user other than the last one queried is refused.
        if (user != owner) return false
        played.addAll(ids)
        // Evicts oldest-inserted ids beyond 200.
        while (played.size > 200) played.remove(played.first())
        return true
    }
}
