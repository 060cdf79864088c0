/*
 * Holds recent offer observations so a later lookup can recover the destination seen with one
 * exact offer. Both methods are synchronized, and each first drops entries from any other store or
 * owner, so the deque holds one store and owner at a time.
 */
package br.com.calvizo.app

/**
 * Short-lived, in-memory record of offers seen for one store and owner, kept to a fixed capacity.
 */
internal class AcceptedDestinationMemory(private val capacity: Int = 4) {
  init {
    require(capacity in 1..16)
  }

  private data class Item(
          val store: Any,
          val owner: String,
          val provider: String,
          val token: Long,
          val at: Long,
          val proof: AcceptedDestinationRules.Proof?,
  )

  private val items = ArrayDeque<Item>()

  @Synchronized
  fun observe(
          store: Any,
          owner: String?,
          provider: String,
          token: Long,
          at: Long,
          destination: String?,
  ) {
    /**
     * Purging runs before the validity checks, so even a rejected call clears another store's
     * entries; the store is compared by reference.
     */
    items.removeAll { it.store !== store || it.owner != owner }
    val scope = AcceptedDestinationRules.ownerScope(owner) ?: return
    if (provider !in AcceptedDestinationRules.providers || token <= 0L || at <= 0L) return
    /**
     * A repeat of the same provider and token keeps the first observation and its time.
     */
    if (items.any { it.provider == provider && it.token == token }) return
    val address = AcceptedDestinationRules.address(destination)
    items.addLast(
            Item(
                    store,
                    owner!!,
                    provider,
                    token,
                    at,
                    address?.let {
                      AcceptedDestinationRules.Proof(
                              scope,
                              provider,
                              token,
                              at,
                              it,
                      )
                    },
            ),
    )
    /**
     * The oldest entry goes first; with capacity 4, a fifth offer removes the first one.
     */
    while (items.size > capacity) items.removeFirst()
  }

  @Synchronized
  fun original(
          store: Any,
          owner: String?,
          provider: String,
          token: Long,
          observedAt: Long,
          now: Long,
  ): AcceptedDestinationRules.Proof? {
    items.removeAll {
      // Entries stamped after now, or aged 120_000 or more, are dropped; for example, an entry at
      // 1000 is gone when now is 121000.
      it.store !== store || it.owner != owner || now < it.at || now - it.at >= 120_000L
    }
    val exact =
            items.filter {
              it.provider == provider && it.token == token && it.at == observedAt
            }
    // Zero or several exact matches, or a match stored without an address, give null.
    return exact.singleOrNull()?.proof
  }
}
