package br.com.calvizo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog

// Shows the report hub until a report kind is chosen, then that report; back returns to the hub.
@Composable
fun ReportCenterR363(owner: String, initialKind: ReportKindR363, onNavigate: ((String) -> Unit)? = null, onClose: () -> Unit) {
// Keyed on owner and initialKind, so a change to either drops the open report and shows the hub
// again; initialKind does not preselect a report.
val selectedKind = remember(owner, initialKind) { mutableStateOf<ReportKindR363?>(null) }
ReportFrameR375(onNavigate = onNavigate, onClose = onClose) {
    // Enabled only while a report is open, so back at the hub reaches the outer handler, such as
    // the dialog's dismiss.
    BackHandler(enabled = selectedKind.value != null) { selectedKind.value = null }
    val kind = selectedKind.value
    if (kind == null) {
        ReportHubR377(owner = owner, onClose = onClose) { selectedKind.value = it }
    } else {
        // key(kind) gives each report kind its own fresh state, so nothing remembered carries over
        // between kinds.
        key(kind) { ReportCenterContentR375(owner, kind, { selectedKind.value = null }) }
    }
}
}

@Composable
fun ReportCenterEntryR363(owner: String?, initialKind: ReportKindR363 = ReportKindR363.FINANCIAL) {
    // A new owner closes the dialog.
    val open = remember(owner) { mutableStateOf(false) }
    DriveMaxOutlinedButton(
        onClick = { open.value = true },
        modifier = Modifier.fillMaxWidth(),
        enabled = owner != null && EffectiveAccessRuntime.allows("reports")
    ) {
        Text("Relatórios")
    }
    // The null check is repeated so owner can be passed on as non-null.
    if (open.value && owner != null) {
        Dialog(onDismissRequest = { open.value = false }, properties = reportDialogPropertiesR375()) {
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                ReportCenterR363(owner = owner, initialKind = initialKind, onClose = { open.value = false })
            }
        }
    }
}
