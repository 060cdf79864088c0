/*
 * Billing contract: connect and restore answer through callbacks, while buy returns an optional
 * message directly.
 */
package br.com.calvizo.app

import android.app.Activity

interface PlayBillingConnection {
    fun connect(done: (List<PlayOffer>?, String?) -> Unit)
    fun buy(activity: Activity, offer: PlayOffer, account: String): String?
    fun restore(done: (List<PlayPurchase>?, String?) -> Unit)
    fun close()
}
