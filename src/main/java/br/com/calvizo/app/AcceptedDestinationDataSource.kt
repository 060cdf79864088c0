/*
 * Reads the destination of an owner's latest accepted offer from the stored offer-decision
 * history, gated by an authorization callback and an owner check. readSnapshot pairs that
 * destination with a check that re-reads the history and compares it with the payload it parsed.
 * read returns only the destination and drops that check.
 */
package br.com.calvizo.app

import android.content.SharedPreferences

class AcceptedDestinationDataSource(
    private val preferences: SharedPreferences
) {
    data class Snapshot(
        val destination: AcceptedDestinationRules.Destination?,
        val stillCurrent: () -> Boolean
    )

    fun read(
        owner: String?,
        authorized: () -> Boolean,
        now: Long = System.currentTimeMillis()
    ): AcceptedDestinationRules.Destination? = readSnapshot(owner, authorized, now)?.destination

    fun readSnapshot(
        owner: String?,
        authorized: () -> Boolean,
        now: Long = System.currentTimeMillis()
    ): Snapshot? = synchronized(OfferDecisionHistory) {
        // A null or blank owner, or a failed permission check, returns null before storage is
        // touched.
        if (owner.isNullOrBlank() || !permitted(authorized, owner)) return@synchronized null
        // An exception from the store read is treated the same as absent history.
        val payload = runCatching {
            DriverHistoryStore.read(preferences, "offer_decisions", owner)
        }.getOrNull() ?: return@synchronized null
        val destination = AcceptedDestinationJson.latest(payload, owner, now)
        // Still current while the owner stays authorized and the stored history is unchanged.
        val snapshot = Snapshot(destination) {
            runCatching {
                permitted(authorized, owner) &&
                    DriverHistoryStore.read(
                        preferences,
                        "offer_decisions",
                        owner
                    ) == payload
            }.getOrDefault(false)
        }
        // The snapshot is returned only if it is still current right after being built, so a
        // change during parsing yields null.
        snapshot.takeIf { it.stillCurrent() }
    }

    /**
     * An exception from either check counts as not permitted.
     */
    private fun permitted(authorized: () -> Boolean, owner: String): Boolean =
        runCatching { authorized() && DriverHistoryStore.ownerUnchanged(owner) }
            .getOrDefault(false)
}
