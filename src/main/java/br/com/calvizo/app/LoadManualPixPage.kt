/*
 * Loads the owner's list page starting at the offset state's current value.
 */
package br.com.calvizo.app

import androidx.compose.runtime.MutableIntState

suspend fun loadManualPixPage(repository: ManualPixRepository, owner: String, guard: () -> Boolean, offset: MutableIntState): ManualPixPage = repository.list(owner, offset.intValue, guard)
