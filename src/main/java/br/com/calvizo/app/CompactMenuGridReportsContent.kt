/*
 * Shows the financial report center for reportsOwner; both callbacks close it via reportsOpen, the
 * first also navigating.
 */
package br.com.calvizo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CompactMenuGridReportsContent(
    reportsOwner: String,
    reportsOpen: MutableState<Boolean>,
    onNavigate: (String) -> Unit
) {
    ReportCenterR363(
        reportsOwner,
        ReportKindR363.FINANCIAL,
        {
            reportsOpen.value = false
            onNavigate(it)
        },
        { reportsOpen.value = false }
    )
}
