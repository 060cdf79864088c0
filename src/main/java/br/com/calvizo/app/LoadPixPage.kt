/*
 * Returns the repository's configuration flag paired with one list page, taken at the current
 * offset and filtered by the include-lost toggle.
 */
package br.com.calvizo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun loadPixPage(
    repository: ManualPixAdminRepository,
    offsetState: MutableIntState,
    includeLostState: MutableState<Boolean>,
): Pair<Boolean, ManualPixAdminPage> =
    repository.configuration() to repository.list(offsetState.intValue, includeLostState.value)
