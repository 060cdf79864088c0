/*
 * Returns a connection whose connect and restore callbacks run synchronously, before the call
 * returns, always with a null list and the fixed text. buy returns that text at once and close
 * does nothing, so the order of calls does not matter.
 */
package br.com.calvizo.app

import android.app.Activity
import android.content.Context

/** Connection for builds without Google Play billing: every call reports the same message. */
fun createPlayBillingConnection(
    context: Context,
    updated: (List<PlayPurchase>?, String?) -> Unit,
): PlayBillingConnection = object : PlayBillingConnection {
    private val message = "Utilize os pagamentos disponíveis nesta versão do aplicativo."

    override fun connect(done: (List<PlayOffer>?, String?) -> Unit) {
        done(null, message)
    }

    override fun buy(activity: Activity, offer: PlayOffer, account: String): String? = message

    override fun restore(done: (List<PlayPurchase>?, String?) -> Unit) {
        done(null, message)
    }

    override fun close() {}
}
