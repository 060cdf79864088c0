/*
 * Suspends while the invite details' requester scrolls them into view.
 */
package br.com.calvizo.app

import androidx.compose.foundation.relocation.BringIntoViewRequester

internal suspend fun bringInviteDetailsIntoView(inviteDetails: BringIntoViewRequester) = inviteDetails.bringIntoView()
