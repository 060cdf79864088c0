/*
 * Compose state for the subscription screen: owner, coverage, error text, busy flag and an integer
 * refresh, each seen by composables that read it.
 */
package br.com.calvizo.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class SubscriptionViewState {
    var owner by mutableStateOf("")
    var coverage by mutableStateOf<SubscriptionCoverage?>(null)
    var error by mutableStateOf("")
    var busy by mutableStateOf(false)
    var refresh by mutableIntStateOf(0)
}
