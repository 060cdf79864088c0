/*
 * Loads a plan's quote on the IO dispatcher, then stores it and its generation stamp in Compose
 * state, or hands any exception to the failure handler.
 */
package br.com.calvizo.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun selectManualPixQuote(guard: () -> Boolean, stamp: Long, repository: ManualPixRepository, plan: String, owner: String, selected: MutableState<ManualPixQuote?>, selectedGeneration: MutableLongState, page: MutableState<ManualPixPage?>, configuration: MutableState<ManualPixConfiguration?>, expanded: MutableState<Boolean>, en: Boolean, notice: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        val value = withContext(Dispatchers.IO) { loadManualPixQuoteByPlan(repository, plan, owner, guard) }
        // The guard is checked again after the IO call; if it returns false, the loaded value is
        // dropped.
        if (guard()) {
            selected.value = value
            selectedGeneration.longValue = stamp
        }
    } catch (exception: Exception) {
        if (guard()) failManualPixSelection(selected, page, configuration, expanded, en, notice, exception)
    } finally {
        // Clears busy after success and failure alike, but only while the guard still holds.
        if (guard()) busy.value = false
    }
}
