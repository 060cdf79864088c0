/*
 * Stores a user's access snapshot and answers whether a module is open at a given time; forUser
 * resets it when the user changes.
 */
package br.com.calvizo.app

/**
 * Snapshot do acesso do usuário, com os módulos liberados e o fim de cada um.
 */
data class AccessPolicy(
    val userId: String? = null,
    val blocked: Boolean = false,
    val checkedAt: Long = 0L,
    val validUntil: Long = 0L,
    val modules: Map<String, Boolean> = emptyMap(),
    val moduleEnds: Map<String, Long> = emptyMap(),
    val premiumExpiresAt: Long? = null,
    val premiumDeadline: Long? = null,
    val premiumSource: String? = null,
    val renewalEligible: Boolean = false,
    val premiumLifetime: Boolean = false,
) {
    fun allows(module: String, now: Long): Boolean {
        // Denied unless now lies in [checkedAt, validUntil); the defaults deny everything.
        if (blocked || userId == null || now < checkedAt || now >= validUntil) {
            return false
        }
        val end = moduleEnds[module]
        // An absent end means no expiry; end 100 allows now 99, not 100.
        return modules[module] == true && (end == null || now < end)
    }

    fun forUser(uid: String?): AccessPolicy =
        if (uid == userId) this else AccessPolicy(userId = uid)

    companion object {
        const val TTL_MILLIS = 60_000L
    }
}
