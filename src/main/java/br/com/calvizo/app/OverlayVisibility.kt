/*
 * Null or unknown modes count as dynamic, which shows an enabled overlay only for a fresh offer.
 */
package br.com.calvizo.app

object OverlayVisibility {
    fun mode(value: String?) = if (value == "fixed") "fixed" else "dynamic"
    fun visible(value: String?, enabled: Boolean, freshOffer: Boolean) = enabled && (mode(value) == "fixed" || freshOffer)
}
