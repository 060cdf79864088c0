/*
 * Builds a message identity from an accepted package and positive token, then uses it to decide
 * whether text should be copied.
 */
package br.com.calvizo.app

object PassengerMessageRules {
    fun identity(pkg: String, token: Long): String? =
        if (pkg in AutomaticOfferRules.packages && token > 0L) {
            DecisionHistoryRules.fingerprint("$pkg:$token")
        } else {
            null
        }

    /**
     * A null identity blocks copying, and so does one already present in prepared.
     */
    fun shouldCopy(
        text: String,
        enabled: Boolean,
        identity: String?,
        prepared: Set<String>
    ): Boolean = enabled &&
        text.isNotBlank() &&
        text.length <= 1000 &&
        identity != null &&
        identity !in prepared
}
