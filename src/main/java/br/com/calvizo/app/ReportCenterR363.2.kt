package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

private fun reportMenusR377() = ReportKindR363.entries.map { r -> CompactMenuCatalog.Item(
    "report_${r.name}",
    when(r){ReportKindR363.FINANCIAL -> "Resultado";ReportKindR363.JOURNEY -> "Jornada";ReportKindR363.RECEIPTS -> "Recebimentos";ReportKindR363.COSTS -> "Meus custos";ReportKindR363.ZONES -> "Zonas";ReportKindR363.AGENDA -> "Agenda";ReportKindR363.STATEMENT -> "Extrato"},
    when(r){ReportKindR363.FINANCIAL -> "Results";ReportKindR363.JOURNEY -> "Workday";ReportKindR363.RECEIPTS -> "Receipts";ReportKindR363.COSTS -> "My costs";ReportKindR363.ZONES -> "Zones";ReportKindR363.AGENDA -> "Agenda";ReportKindR363.STATEMENT -> "Statement"},
    when(r){ReportKindR363.FINANCIAL -> "reports";ReportKindR363.JOURNEY -> "workday";ReportKindR363.RECEIPTS -> "finance";ReportKindR363.COSTS -> "cost";ReportKindR363.ZONES -> "navigation";ReportKindR363.AGENDA -> "trip";ReportKindR363.STATEMENT -> "reports"},
    r == ReportKindR363.STATEMENT
)}

@Composable
private fun ReportHubR377(owner: String, onClose: () -> Unit, onSelect: (ReportKindR363) -> Unit) {
    // Selection only goes through while the session owner is unchanged and reports are permitted.
    val allowed = remember(owner) { EffectiveAccessRuntime.currentSessionOwnerGuard(owner) { DriverHistoryStore.ownerUnchanged(owner) && EffectiveAccessRuntime.allows("reports") } }
    val menus = reportMenusR377()
    // allowed() runs on every tap rather than once at composition, so a later change of owner or
    // permission still blocks the selection. A route that matches no kind gives null, and the tap
    // does nothing.
    val function: (String) -> Unit = remember(allowed, onSelect) { { route -> if(allowed()) ReportKindR363.entries.firstOrNull { "report_${it.name}" == route }?.let(onSelect) } }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .testTag("report-hub-r377"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        PageBrandHeaderR375(onClose)
        Text(text = if (LocalAppLanguage.current == "en") "Reports" else "Relatórios", softWrap = false, maxLines = 1, style = MaterialTheme.typography.titleLarge)
        CompactMenuGrid(menus, function)
    }
    // "reports" has no branch here, so FINANCIAL and STATEMENT both fall to the Assessment icon.
    val reportActions = menus.map { item ->
        val icon = when (item.icon) {
            "finance" -> Icons.Outlined.AccountBalanceWallet
            "cost" -> Icons.Outlined.Calculate
            "trip" -> Icons.Outlined.Route
            "workday" -> Icons.Outlined.Speed
            "navigation" -> Icons.Outlined.Navigation
            else -> Icons.Outlined.Assessment
        }
        PageShortcutActionR361(
            id = item.route,
            label = if (LocalAppLanguage.current == "en") item.en else item.pt,
            icon = icon,
            onClick = remember(allowed, onSelect, item) {
                { if (allowed()) ReportKindR363.entries.firstOrNull { "report_${it.name}" == item.route }?.let(onSelect) }
            }
        )
    }
    PageShortcutR361(
        actions = reportActions,
        title = "Atalhos de Relatórios",
        signatureSeed = "report-hub:$owner"
    )
}
