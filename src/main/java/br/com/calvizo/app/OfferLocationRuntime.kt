/*
 * Keeps the latest OfferLocations for one owner and token, readable for 120 seconds after the last
 * put.
 */
package br.com.calvizo.app

object OfferLocationRuntime {
    private data class Snapshot(
        val owner: String?,
        val token: Long,
        val created: Long,
        val locations: OfferLocations
    )

    @Volatile private var snapshot: Snapshot? = null

    @Synchronized
    fun put(
        owner: String?,
        token: Long,
        locations: OfferLocations,
        now: Long = System.currentTimeMillis()
    ) {
        // Fields carry over only from a snapshot with the same owner and token made under 120,000
        // ms earlier; each put restarts that window.
        val previous = snapshot
            ?.takeIf { it.owner == owner && it.token == token && now in it.created until it.created + 120_000L }
            ?.locations
        // Blank or null new values keep the earlier ones, so a pickup put at t=0 and a destination
        // put at t=60,000 yield both.
        val merged = OfferLocations(
            pickup = locations.pickup?.takeIf(String::isNotBlank) ?: previous?.pickup,
            destination = locations.destination?.takeIf(String::isNotBlank) ?: previous?.destination,
            stops = locations.stops ?: previous?.stops
        )
        snapshot = Snapshot(owner = owner, token = token, created = now, locations = merged)
    }

    fun get(owner: String?, token: Long, now: Long = System.currentTimeMillis()): OfferLocations =
        snapshot?.takeIf { it.owner == owner && it.token == token && now in it.created until it.created + 120_000L }
            ?.locations
            ?: OfferLocations()

    fun clear() { snapshot = null }
}
