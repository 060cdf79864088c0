/*
 * Loads one page of Play purchase history for an expected owner. The owner id is validated, a
 * request body is built from the paging and filter arguments, and it is sent through the
 * transport. The response owner is checked against the expected owner before the data is parsed.
 */
package br.com.calvizo.app

class PlayPurchaseHistoryRepository(
    private val transport: PlayPurchaseHistoryTransport
) {
    /**
     * The default transport passes the body, owner and admin flag straight to the auth repository.
     */
    constructor(auth: AuthRepository) : this(PlayPurchaseHistoryTransport { body, owner, admin ->
        auth.playPurchaseHistoryRequest(body, owner, admin)
    })

    fun load(
        expectedOwner: String,
        limit: Int = 30,
        offset: Int = 0,
        administrator: Boolean = false,
        userId: String? = null
    ): PlayPurchaseHistoryPage {
        require(PlayPurchaseHistoryRules.validId(expectedOwner))
        val body = PlayPurchaseHistoryRules.request(limit, offset, administrator, userId)
        val response = transport.request(body, expectedOwner, administrator)
        // The session may have switched users while the request was in flight.
        if (response.owner != expectedOwner) throw AuthFailure("A sessão mudou. Reabra suas compras.", 403)
        // Parsing gets the same owner, admin flag, paging and user filter that built the request.
        return PlayPurchaseHistoryRules.read(response.data, expectedOwner, administrator, limit, offset, userId)
    }

    companion object {
        const val ADMIN = "/rest/v1/rpc/drivemax_admin_play_purchases"
        const val CUSTOMER = "/rest/v1/rpc/drivemax_play_purchases"
    }
}
