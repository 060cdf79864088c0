/*
 * Decides, per owner, whether to show a one-time registration welcome, storing it under a key
 * built from a lowercased UUID-shaped owner id.
 */
package br.com.calvizo.app

internal object RegistrationWelcomePolicy {
    private val ownerPattern = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

    /**
     * Returns null for a null or non-UUID owner, and shouldShow then returns false.
     */
    fun key(owner: String?): String? =
        owner?.takeIf { ownerPattern.matches(it) }
            ?.lowercase()
            ?.let { "registration_welcome_v1_seen_$it" }

    fun shouldShow(owner: String?, profileComplete: Boolean, acknowledged: Boolean): Boolean =
        key(owner) != null && profileComplete && !acknowledged
}
