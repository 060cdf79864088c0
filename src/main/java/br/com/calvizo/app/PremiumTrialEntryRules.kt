/*
 * Decides whether the premium trial entry point is shown.
 */
package br.com.calvizo.app

internal object PremiumTrialEntryRules {
    fun show(owner: String?, blocked: Boolean, registrationIncomplete: Boolean?): Boolean =
        !owner.isNullOrBlank() && !blocked && registrationIncomplete == true

    /**
     * Null means unknown, which show treats as false.
     */
    fun incomplete(requestOwner: String?, currentOwner: String?, profileComplete: Boolean): Boolean? =
        if (!requestOwner.isNullOrBlank() && requestOwner == currentOwner) !profileComplete else null
}
