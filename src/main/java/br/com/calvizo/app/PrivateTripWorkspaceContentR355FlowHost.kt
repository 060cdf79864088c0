/*
 * Connects the shared workspace state to PrivateTripFlowHostR354 for the quote whose id is held in
 * activeId. Each composition reads the active id and the receipts flag, looks up the matching
 * quote, and builds remembered callbacks that the flow host invokes later. The commit, activate
 * and invalidate callbacks all delegate to nextDraft, each passing the same state holders along
 * with the id it receives. The print callback adapts one quote to onPrint's batch shape, and
 * beforeSwitch resets the form flags directly.
 */
package br.com.calvizo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder

private class PrivateTripWorkspaceContentR355FlowHost(
    private val quotes: List<PrivateTripQuote>,
    private val owner: String,
    private val entries: List<PrivateTripEntry>,
    private val criteria: DriverCriteria,
    private val basis: PrivateTripCostBasis,
    private val store: PrivateTripQuoteStore,
    private val ledger: PrivateTripLedger,
    private val ownerGuard: () -> Boolean,
    private val onHome: () -> Unit,
    private val onPresentationChanged: suspend () -> Unit,
    private val activeId: MutableState<String>,
    private val savedForms: SaveableStateHolder,
    private val startReceipts: MutableState<Boolean>,
    private val showForm: MutableState<Boolean>,
    private val localRevision: MutableIntState,
    private val onPrint: (List<PrivateTripQuote>, Map<String, PrivateTripEntry>, Map<String, List<PrivateTripEntry>>) -> Unit
) {
    @Composable
    operator fun invoke() {
        val activeIdValue = activeId.value
        // quote is null when no element of quotes carries the active id, and the flow host
        // receives that null unchanged.
        val quote = quotes.firstOrNull { it.id == activeId.value }
        val receipts = startReceipts.value
        // Goes home only when leave is set and nextDraft returns true; onHome is a key
        // because only this lambda calls it.
        val draftCommitted = remember(
            activeId,
            ownerGuard,
            savedForms,
            startReceipts,
            showForm,
            localRevision,
            onHome,
        ) {
            { savedId: String, leave: Boolean ->
                if (nextDraft(
                        savedForms = savedForms,
                        activeId = activeId,
                        ownerGuard = ownerGuard,
                        startReceipts = startReceipts,
                        showForm = showForm,
                        localRevision = localRevision,
                        expectedId = savedId,
                    )
                ) if (leave) onHome()
            }
        }
        // Like draftInvalidated below, this calls nextDraft with the given id and ignores its
        // Boolean result, so its keys leave out onHome, which it never calls.
        val draftActivated = remember(
            activeId,
            ownerGuard,
            savedForms,
            startReceipts,
            showForm,
            localRevision,
        ) {
            { expectedId: String ->
                nextDraft(
                    savedForms = savedForms,
                    activeId = activeId,
                    ownerGuard = ownerGuard,
                    startReceipts = startReceipts,
                    showForm = showForm,
                    localRevision = localRevision,
                    expectedId = expectedId,
                )
                // Ending with Unit gives the lambda the type (String) -> Unit instead of returning
                // nextDraft's Boolean.
                Unit
            }
        }
        val draftInvalidated = remember(
            activeId,
            ownerGuard,
            savedForms,
            startReceipts,
            showForm,
            localRevision,
        ) {
            { removedId: String ->
                nextDraft(
                    savedForms = savedForms,
                    activeId = activeId,
                    ownerGuard = ownerGuard,
                    startReceipts = startReceipts,
                    showForm = showForm,
                    localRevision = localRevision,
                    expectedId = removedId,
                )
                Unit
            }
        }
        // Wraps a single quote in onPrint's batch form. For example, quote "q1" with payments [p]
        // becomes listOf(q1), an empty entry map and a payment map of "q1" to [p]. With null
        // payments the payment map is empty.
        val print: (PrivateTripQuote, List<PrivateTripEntry>?) -> Unit = remember(onPrint) {
            { q: PrivateTripQuote, payments: List<PrivateTripEntry>? ->
                val map = payments?.let { mapOf(q.id to it) } ?: emptyMap()
                onPrint(
                    listOf(q),
                    emptyMap(),
                    map,
                )
            }
        }
        val beforeSwitch = remember(activeId, ownerGuard, showForm, startReceipts, localRevision) {
            { expectedId: String ->
                // Only the active draft is reset, and only if the owner guard allows it.
                if (expectedId == activeId.value &&
                    runCatching { ownerGuard() }.getOrDefault(defaultValue = false)
                ) {
                    // Both flags are cleared and localRevision goes up by one, for example from 3
                    // to 4. If ownerGuard throws, getOrDefault treats it as false, so nothing is
                    // reset.
                    showForm.value = false
                    startReceipts.value = false
                    localRevision.intValue = localRevision.intValue + 1
                }
            }
        }
        // activeId is passed as the value read at the start of this composition, while the
        // remembered callbacks read activeId.value only when invoked, so they see any later
        // change.
        PrivateTripFlowHostR354(
            owner = owner,
            activeId = activeIdValue,
            quote = quote,
            entries = entries,
            criteria = criteria,
            basis = basis,
            store = store,
            ledger = ledger,
            ownerGuard = ownerGuard,
            startWithReceipts = receipts,
            onHome = onHome,
            onPresentationChanged = onPresentationChanged,
            onDraftCommitted = draftCommitted,
            onDraftActivated = draftActivated,
            onDraftInvalidated = draftInvalidated,
            onPrintQuote = print,
            onBeforeSwitch = beforeSwitch,
        )
    }
}
