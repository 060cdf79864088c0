package br.com.calvizo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

// Entry composable of the private trip workspace: resolves the context, the owner guard,
// the quote store and ledger, and the print action, then hands them to the content composable.
@Composable
fun PrivateTripWorkspaceR354(
    owner: String,
    criteria: DriverCriteria,
    basis: PrivateTripCostBasis,
    onOpenCriteria: () -> Unit,
    openId: String? = null,
    requestReceipt: Boolean = false,
    onOpened: () -> Unit = {},
    onHome: () -> Unit = {},
    onPresentationChanged: suspend () -> Unit = {}
) {
    val context = LocalContext.current
    // Remembered per owner, so switching owners builds a new guard; the check requires that the
    // stored owner is unchanged and access is not blocked.
    val ownerGuard = remember(owner) {
        EffectiveAccessRuntime.currentSessionOwnerGuard(owner) {
            DriverHistoryStore.ownerUnchanged(owner) && !EffectiveAccessRuntime.current().blocked
        }
    }
    // Keyed on the guard as well, so the store and ledger are rebuilt with it and never keep a
    // previous owner's guard.
    val store = remember(owner, ownerGuard) { PrivateTripQuoteStore(context, owner, ownerGuard) }
    val ledger = remember(owner, ownerGuard) { PrivateTripLedger(context, owner, ownerGuard) }
    val revision = privateTripRevision(owner)
    // Remembered so the print callback keeps one identity across recompositions until the context,
    // owner or guard changes.
    val onPrint = remember(context, owner, ownerGuard) {
        { chosen: List<PrivateTripTrip>, receipts: Map<String, PrivateTripTripProposal>, payments: Map<String, PrivateTripItemAssignmentSet> ->
            PrivateTripPrint.print(context, owner, chosen, receipts, payments, ownerGuard)
        }
    }
    PrivateTripWorkspaceContentR355(
        owner, criteria, basis, store, ledger, ownerGuard, revision, openId,
        requestReceipt, onOpened, onHome, onPresentationChanged, onPrint
    )
}
