package br.com.calvizo.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID

/**
 * Loads the owner's quotes and ledger entries and shows either the trip form for the active
 * record or the records list. Nothing is shown while [ownerGuard] refuses the owner.
 */
@Composable
fun PrivateTripWorkspaceContentR355(
    owner: String,
    criteria: DriverCriteria,
    basis: PrivateTripCostBasis?,
    store: PrivateTripQuoteStore,
    ledger: PrivateTripLedger,
    ownerGuard: () -> Boolean,
    revision: Any?,
    openId: String? = null,
    requestReceipt: Boolean = false,
    onOpened: () -> Unit = {},
    onHome: () -> Unit = {},
    onPresentationChanged: suspend () -> Unit = {},
    onPrint: (
        List<PrivateTripQuote>,
        Map<String, PrivateTripEntry>,
        Map<String, List<PrivateTripEntry>>
    ) -> Unit,
) {
    // Bumped after a local removal so the records are read again.
    var localRevision by androidx.compose.runtime.remember(owner) {
        androidx.compose.runtime.mutableIntStateOf(0)
    }
    // Any key change re-reads the records, including localRevision, which is bumped after a save
    // or a removal. A failure is kept as a Result instead of being thrown during composition.
    val loaded = androidx.compose.runtime.remember(
        owner,
        store,
        ledger,
        revision,
        localRevision,
    ) {
        runCatching {
            // A refused owner makes check throw, so loaded becomes a failure and holds no records.
            check(ownerGuard())
            Triple(store.all(), ledger.entries(), ledger.adjustmentEntries())
        }
    }
    var showForm by androidx.compose.runtime.saveable.rememberSaveable(owner) {
        androidx.compose.runtime.mutableStateOf(true)
    }
    var activeId by androidx.compose.runtime.saveable.rememberSaveable(owner) {
        // A fresh id matches no quote, so the form opens blank as a new record.
        androidx.compose.runtime.mutableStateOf(UUID.randomUUID().toString())
    }
    var startReceipts by androidx.compose.runtime.saveable.rememberSaveable(owner) {
        androidx.compose.runtime.mutableStateOf(false)
    }
    val savedForms = androidx.compose.runtime.saveable.rememberSaveableStateHolder()
    fun open(record: PrivateTripQuote, openReceipts: Boolean = false) {
        activeId = record.id
        startReceipts = openReceipts
        showForm = true
    }
    // Runs only once the records have loaded. onOpened is called even when the id is missing or
    // deleted, so one request is handled once.
    androidx.compose.runtime.LaunchedEffect(openId, loaded) {
        if (openId != null && loaded.isSuccess) {
            loaded.getOrThrow().first.firstOrNull { it.id == openId && !it.deleted }?.let {
                open(it, requestReceipt)
            }
            onOpened()
        }
    }
    // The guard is asked again on every composition, not only when loading, and an exception
    // counts as a refusal.
    if (!runCatching { ownerGuard() }.getOrDefault(false)) return
    val data = loaded.getOrElse {
        Text(
            "Não foi possível consultar os registros. Nenhum dado foi alterado.",
            Modifier.padding(18.dp),
            color = MaterialTheme.colorScheme.error,
        )
        return
    }
    val quotes = data.first
    val entries = data.second
    val adjustments = data.third
    val presentationChanged by androidx.compose.runtime.rememberUpdatedState(onPresentationChanged)
    androidx.compose.runtime.LaunchedEffect(showForm, activeId) {
        if (!showForm) {
            presentationChanged()
        }
    }
    if (showForm) {
        // Also clears startReceipts so the next record opened does not start on receipts.
        androidx.activity.compose.BackHandler {
            showForm = false
            startReceipts = false
        }
        // Form state is kept per activeId, so switching records does not mix their fields. Saving
        // drops the saved state, so the form is rebuilt from the stored record.
        savedForms.SaveableStateProvider(activeId) {
            PrivateTripFormR354(
                owner = owner,
                quote = quotes.firstOrNull { it.id == activeId },
                entries = entries,
                criteria = criteria,
                basis = basis,
                store = store,
                ledger = ledger,
                ownerGuard = ownerGuard,
                startReceipts = startReceipts,
                onSaved = {
                    savedForms.removeState(activeId)
                    localRevision++
                },
                onRecords = {
                    showForm = false
                    startReceipts = false
                },
                onHome = onHome,
                onPresentationChanged = onPresentationChanged,
                onPrint = onPrint,
            )
        }
        return
    }
    PrivateTripRecordsR354(
        quotes,
        entries,
        adjustments,
        onNew = {
            activeId = UUID.randomUUID().toString()
            startReceipts = false
            showForm = true
        },
        onOpen = { r, receipts -> open(r, receipts) },
        canDelete = { q -> runCatching { ownerGuard() && ledger.canDelete(q.id) }.getOrDefault(false) },
        onRemove = {
            store.remove(it).also { removed ->
                if (removed) localRevision = localRevision + 1
            }
        },
        onPrint = onPrint,
    )
}
