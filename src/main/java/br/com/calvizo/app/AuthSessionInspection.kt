/*
 * Derives a session inspection state from the result of a session check and uses it to gate
 * screens. The signup and recovery flows pass the gate in any state, while other flows show only
 * once the state is VERIFIED.
 */
package br.com.calvizo.app

internal object AuthSessionInspection {
    fun afterSuccess(signedIn: Boolean): AuthInspectionState =
        if (signedIn) AuthInspectionState.VERIFIED else AuthInspectionState.SIGN_IN

    /**
     * Only an AuthFailure with status 401 sends the user to sign-in; any other exception leaves
     * RETRY so the check can run again.
     */
    fun afterFailure(error: Exception): AuthInspectionState =
        if (error is AuthFailure && error.status == 401) AuthInspectionState.SIGN_IN else AuthInspectionState.RETRY

    private fun publicFlow(flow: String?): Boolean = flow == "signup" || flow == "recovery"

    fun needsVerificationScreen(state: AuthInspectionState, flow: String): Boolean =
        !publicFlow(flow) && state in setOf(AuthInspectionState.CHECKING, AuthInspectionState.RETRY)

    fun canShowFlow(state: AuthInspectionState, flow: String): Boolean =
        publicFlow(flow) || state == AuthInspectionState.VERIFIED
}
