package br.com.calvizo.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay

@Composable
fun PrivateTripHomeAgenda(
    owner: String?,
    onOpen: (String, Boolean) -> Unit
) {
    // A null owner renders nothing.
    val currentOwner = owner ?: return
    val context = LocalContext.current
    val revision = privateTripRevision(currentOwner)
    var today by remember { mutableStateOf(LocalDate.now()) }
    // Refresh the current date periodically so the agenda rolls over at midnight.
    LaunchedEffect(Unit) {
        while (true) {
            // Reassigning an equal date every 30 seconds does not recompose, because
            // mutableStateOf compares values structurally; only a real day change does.
            today = LocalDate.now()
            delay(30_000L)
        }
    }
    // Recomputed only when owner, revision or day changes; runCatching turns a store or ledger
    // failure into the message below.
    val home = remember(currentOwner, revision, today) {
        runCatching {
            val store = PrivateTripQuoteStore(context, currentOwner)
            val ledger = PrivateTripLedger(context, currentOwner)
            PrivateTripAgendaRules.home(
                store.all(),
                ledger.finalizedTripIds(),
                today,
                ZoneId.systemDefault()
            )
        }
    }
    if (home.isFailure) {
        Text(
            "Não foi possível consultar sua agenda.",
            style = MaterialTheme.typography.bodySmall
        )
    } else {
        // Only the success branch reaches here, so getOrThrow does not throw.
        PrivateTripAgendaRows(
            rows = home.getOrThrow(),
            today = today,
            onOpen = onOpen
        )
    }
}
