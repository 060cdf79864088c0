/*
 * Runs the reports area: an entry button opens a full-screen dialog whose hub lists one report per
 * kind, and picking one shows that kind's filter and preview screen. The screen builds a query
 * from the period, dates, origin, event filter and a revision counter. One effect loads a
 * financial snapshot for that query on the IO dispatcher. A second effect prepares the document
 * for that snapshot, and "Visualizar" opens it only while the document still matches the snapshot
 * and kind. A SharedPreferences listener bumps the revision so that stored changes reload the
 * report, and access is checked again through allowed() at each click and after each background
 * step.
 */
package br.com.calvizo.app

import android.app.DatePickerDialog
import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Shows the report hub until a report kind is chosen, then that report; back returns to the hub.
@Composable
fun ReportCenterR363(owner: String, initialKind: ReportKindR363, onNavigate: ((String) -> Unit)? = null, onClose: () -> Unit) {
// Keyed on owner and initialKind, so a change to either drops back to the hub; the hub always
// comes first, and initialKind serves here only as that reset key.
val selectedKind = remember(owner, initialKind) { mutableStateOf<ReportKindR363?>(null) }
ReportFrameR375(onNavigate = onNavigate, onClose = onClose) {
    // Enabled only while a report is open, so back on the hub is left to the enclosing dialog's
    // dismiss handling.
    BackHandler(enabled = selectedKind.value != null) { selectedKind.value = null }
    val kind = selectedKind.value
    if (kind == null) {
        ReportHubR377(owner = owner, onClose = onClose) { selectedKind.value = it }
    } else {
        // key(kind) discards all state remembered by the content, such as filters, results and
        // scroll, whenever a different kind is chosen. Its onClose returns to the hub rather than
        // closing the dialog.
        key(kind) { ReportCenterContentR375(owner, kind, { selectedKind.value = null }) }
    }
}
}

@Composable
fun ReportCenterEntryR363(owner: String?, initialKind: ReportKindR363 = ReportKindR363.FINANCIAL) {
    // Keyed on owner, so a new owner starts with the dialog closed.
    val open = remember(owner) { mutableStateOf(false) }
    // Access is read when this composes, so the button's enabled state follows the owner and the
    // "reports" permission at that moment.
    DriveMaxOutlinedButton(
        onClick = { open.value = true },
        modifier = Modifier.fillMaxWidth(),
        enabled = owner != null && EffectiveAccessRuntime.allows("reports")
    ) {
        Text("Relatórios")
    }
    // Owner is checked again because it can turn null while the dialog is open; the check also
    // lets owner be passed as a non-null String.
    if (open.value && owner != null) {
        Dialog(onDismissRequest = { open.value = false }, properties = reportDialogPropertiesR375()) {
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                ReportCenterR363(owner = owner, initialKind = initialKind, onClose = { open.value = false })
            }
        }
    }
}

/**
 * One menu item per enum entry, in entry order. The route "report_<NAME>" is later matched back by
 * enum name when the hub handles a pick and when the screen picks its title, so those must stay in
 * step. The last argument is true only for STATEMENT.
 */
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
    // allowed() runs at click time, not at composition, so a session or access change after the
    // hub opened blocks the pick. Routes that match no entry are ignored.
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
    // Icon keys with no match fall to Assessment. For example, FINANCIAL and STATEMENT both carry
    // "reports" and get that icon.
    val reportActions = menus.map { item ->
        val icon = when (item.icon) {
            "finance" -> Icons.Outlined.AccountBalanceWallet
            "cost" -> Icons.Outlined.Calculate
            "trip" -> Icons.Outlined.Route
            "workday" -> Icons.Outlined.Speed
            "navigation" -> Icons.Outlined.Navigation
            else -> Icons.Outlined.Assessment
        }
        // remember is called inside map, which keeps its slots stable only because the list size
        // and order come from the fixed enum entries.
        PageShortcutActionR361(
            id = item.route,
            title = if (LocalAppLanguage.current == "en") item.en else item.pt,
            icon = icon,
            onClick = remember(allowed, onSelect, item) {
                { if (allowed()) ReportKindR363.entries.firstOrNull { "report_${it.name}" == item.route }?.let(onSelect) }
            }
        )
    }
    // The scope key includes the owner, so each owner gets its own shortcut scope.
    PageShortcutR361(
        actions = reportActions,
        label = "Atalhos de Relatórios",
        scopeKey = "report-hub:$owner"
    )
}

// Keeps the report state, runs the data and preparation effects, and lays out the
// period, origin and event filters, the report previews and the shortcut actions.
@Composable
private fun ReportCenterContentR375(owner: String, initialKind: ReportKindR363, onClose: () -> Unit) {
    val context = LocalContext.current
    // This is the same guard the hub builds, created again here because the content keeps its own
    // lifetime under key(kind).
    val allowed = remember(owner) {
        EffectiveAccessRuntime.currentSessionOwnerGuard(owner) {
            DriverHistoryStore.ownerUnchanged(owner) && EffectiveAccessRuntime.allows("reports")
        }
    }
    val kind = initialKind
    // STATEMENT hands off to its own screen before any state below is remembered. kind never
    // changes within one key(kind) instance, so this early return cannot shift remembered slots
    // between compositions.
    if (kind == ReportKindR363.STATEMENT) { CashStatementScreenR374(owner, onClose); return }
    var period by remember(owner) { mutableStateOf(ReportPeriodR363.MONTH) }
    var anchor by remember(owner) { mutableStateOf(LocalDate.now()) }
    var end by remember(owner) { mutableStateOf(LocalDate.now()) }
    var provider by remember(owner) { mutableStateOf<String?>(null) }
    var event by remember(owner) { mutableStateOf<String?>(null) }
    var revision by remember(owner) { mutableIntStateOf(0) }
    var result by remember(owner) { mutableStateOf<ReportFinancialSnapshotR363?>(null) }
    var loadedQuery by remember(owner) { mutableStateOf<ReportCenterQueryR363?>(null) }
    var error by remember(owner) { mutableStateOf<String?>(null) }
    var busy by remember(owner) { mutableStateOf(false) }
    var preview by remember(owner) { mutableStateOf<ReportDocumentR363?>(null) }
    var presentation by remember(owner) { mutableStateOf<PreparedReportR363?>(null) }
    // The dropdown open flags are not keyed on owner, unlike the report state around them.
    var eventsOpen by remember { mutableStateOf(false) }
    var includeEvents by remember(owner) { mutableStateOf(false) }
    var providersOpen by remember { mutableStateOf(false) }
    var zonePreviewRequested by remember(owner) { mutableStateOf(false) }
    var zoneSettingsOpen by remember(owner) { mutableStateOf(false) }
    var factsSnapshot by remember(owner) { mutableStateOf<ReportFinancialSnapshotR363?>(null) }
    val zone = ZoneId.systemDefault()
    // AGENDA ignores the period and uses a 30-day window: an anchor of 1 March gives 1–30 March.
    // Other kinds take the range from the period. If computing it throws, range becomes null, and
    // the load effect then reports an end date before the start date.
    val range = remember(period, kind, anchor, end, zone) {
        runCatching {
            if (kind == ReportKindR363.AGENDA) FinancialPeriodRange(anchor, anchor.plusDays(29), zone)
            else ReportFinancialCoreR363.period(period, anchor, zone, end)
        }.getOrNull()
    }
    // Event filtering applies only to these three kinds. Elsewhere, or with the box unticked, the
    // query carries no event even though the chosen one stays in state.
    val financialEvents = setOf(ReportKindR363.FINANCIAL, ReportKindR363.RECEIPTS, ReportKindR363.COSTS).contains(kind)
    // The query is compared with == on the result line below and is a LaunchedEffect key; bumping
    // revision makes it differ and forces a reload.
    val query = ReportCenterQueryR363(
        range,
        provider,
        event.takeIf { financialEvents && includeEvents },
        revision
    )
    // A result counts only while it was loaded for this exact query. After any filter change it
    // reads as null until the new load finishes, so figures from an older filter are never shown
    // as current.
    val currentSnapshot = result.takeIf { loadedQuery == query }

    // Zones open their own panel; other kinds show the document prepared for the current snapshot.
    fun visualize() {
        // Checked at click time, so revoked access does nothing even if the button is still
        // visible.
        if (!allowed()) return
        val snapshot = currentSnapshot ?: return
        // Zones skip document preparation; the flag makes the zone panel compose further down.
        if (kind == ReportKindR363.ZONES) {
            zonePreviewRequested = true
            return
        }
        // The prepared document must come from this very snapshot instance (===) and this kind, so
        // a document left from an earlier load cannot be previewed.
        val prepared = presentation?.takeIf { it.source === snapshot && it.kind == kind } ?: return
        preview = ReportVisibilityR365.forPreview(prepared.document, includeEvents)
    }

    // Keyed on owner, so the listener moves to the new owner. The same listener object is passed
    // to unregister in onDispose.
    DisposableEffect(owner) {
        val observed = listOf(
            "drivemax",
            "private_trip_quotes",
            "private_trip_ledger",
            "wallet_adjustments_r359",
            "report_facts_r363"
        ).map { context.getSharedPreferences(it, Context.MODE_PRIVATE) }
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key.contains(owner) || key.startsWith("driver_ledger_") || key.startsWith("refinement_")) {
                revision++
            }
        }
        observed.forEach { it.registerOnSharedPreferenceChangeListener(listener) }
        onDispose { observed.forEach { it.unregisterOnSharedPreferenceChangeListener(listener) } }
    }
    // Restarting on a new query cancels the load in flight. Clearing result and loadedQuery first
    // makes currentSnapshot null at once.
    LaunchedEffect(owner, query) {
        result = null
        error = null
        loadedQuery = null
        val loadRange = query.range
        // A null range stops before any loading and shows the date-order message.
        if (loadRange == null) { busy = false; error = "A data final deve ser igual ou posterior à inicial."; return@LaunchedEffect }
        busy = true
        val loadedResult: Result<ReportFinancialSnapshotR363> = try {
            // allowed is passed down so the data source can also check access while it reads.
            Result.success(withContext(Dispatchers.IO) { loadFinancialSnapshotR363(allowed, context, owner, loadRange, query) })
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown rather than kept as a failure. busy is left as is, and the
            // restarted effect sets it again.
            throw cancelled
        } catch (failure: Throwable) {
            Result.failure(failure)
        }
        // Access is checked again after the load; if it changed, the result is dropped and the
        // user is asked to reopen.
        if (!allowed()) { error = "Sua sessão ou acesso mudou. Reabra os relatórios." }
        else {
            // On failure, result is null but loadedQuery is still set, so nothing is retried until
            // the query changes, for example by a revision bump.
            result = loadedResult.getOrNull(); loadedQuery = query
            error = loadedResult.exceptionOrNull()?.let { "Não foi possível conferir os registros. Reabra a consulta." }
        }
        busy = false
    }
    // presentation is cleared first so a stale document cannot be shown while the new one is
    // prepared. Zones prepare nothing here.
    LaunchedEffect(currentSnapshot, kind) {
        presentation = null
        val selection = currentSnapshot
        if (selection != null && kind != ReportKindR363.ZONES) {
            val document: Result<ReportDocumentR363> = try {
                Result.success(withContext(Dispatchers.IO) { prepareReportDocumentR363(selection, kind) })
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Throwable) {
                Result.failure(failure)
            }
            if (allowed()) {
                // The document is stored with its source snapshot and kind so the later identity
                // checks can confirm it still matches.
                presentation = document.getOrNull()?.let { PreparedReportR363(selection, kind, it) }
                // On failure presentation stays null, so the screen keeps showing a progress bar
                // in place of "Visualizar" alongside this error.
                if (document.isFailure) error = "Não foi possível preparar este relatório sem perder informações."
            }
        }
    }
    // The preview replaces the whole screen, and the return skips everything below. The effect
    // that clears the zone request therefore runs again when the preview closes, and the
    // remembered scroll position below is forgotten.
    preview?.let { document ->
        ReportPreviewR363(owner, document, allowed, onClose = { preview = null })
        return
    }
    // The facts panel is drawn on top of the screen. Its refresh callback bumps revision, which
    // reloads the report.
    factsSnapshot?.let { snapshot -> ReportFactsPanelR363(owner, snapshot, allowed, { revision++ }, { factsSnapshot = null }) }
    // Any change of kind, query or the events box cancels a pending zone preview request.
    LaunchedEffect(kind, query, includeEvents) { zonePreviewRequested = false }
    // key(selectedSnapshot) resets the zone panel's own state when a new snapshot arrives. Its
    // callback clears the request and opens the preview.
    if (zonePreviewRequested && kind == ReportKindR363.ZONES) currentSnapshot?.let { selectedSnapshot ->
        key(selectedSnapshot) {
            ZonesReportPanelR363(owner, selectedSnapshot, allowed, true) { document -> zonePreviewRequested = false; preview = ReportVisibilityR365.forPreview(document, includeEvents) }
        }
    }
    if (zoneSettingsOpen && kind == ReportKindR363.ZONES) currentSnapshot?.let { selectedSnapshot ->
        val navigate = LocalReportNavigationR375.current
        Dialog({ zoneSettingsOpen = false }, reportDialogPropertiesR375()) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                ZoneSettingsDialogR363(
                    owner,
                    selectedSnapshot,
                    allowed,
                    onNavigate = navigate,
                    onClose = { zoneSettingsOpen = false },
                    onPreview = { document ->
                        zoneSettingsOpen = false
                        preview = ReportVisibilityR365.forPreview(document, includeEvents)
                    }
                )
            }
        }
    }
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The title is looked up by route. first would throw on a kind without a menu item, but
        // every enum entry has one.
        PageBrandHeaderR375(onClose); Text(reportMenusR377().first { it.route == "report_${kind.name}" }.let { if (LocalAppLanguage.current == "en") it.en else it.pt }, softWrap = false, maxLines = 1, style = MaterialTheme.typography.titleLarge)
        // Hidden for AGENDA because its range ignores the period. Labels are shortened to fit, and
        // the full word is kept as the content description.
        if (kind != ReportKindR363.AGENDA) Row(Modifier.fillMaxWidth().testTag("report-period-row-r365"), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            ReportPeriodR363.entries.forEach { item ->
                val label = when (item) {
                    ReportPeriodR363.DAY -> "Dia"; ReportPeriodR363.WEEK -> "Semana"; ReportPeriodR363.MONTH -> "Mês"; ReportPeriodR363.YEAR -> "Ano"; ReportPeriodR363.CUSTOM -> "Intervalo"
                }; DriveMaxOutlinedButton({ period = item }, selected = period == item, contentPadding = PaddingValues(2.dp, 7.dp), modifier = Modifier.weight(1f).testTag("report-period-${item.name.lowercase()}-r365")) { Text(if (item == ReportPeriodR363.WEEK) "Sem." else if (item == ReportPeriodR363.CUSTOM) "Int." else label, Modifier.semantics { contentDescription = label }, fontSize = 13.sp, softWrap = false, maxLines = 1) }
            }
        }
        // Provider values are package-style strings passed straight into the query; null means all
        // origins.
        val origins = listOf(
            null to "Todas",
            "com.ubercab.driver" to "Uber",
            "com.app99.driver" to "99",
            "other" to "Outros",
            "drivemax.private" to "Particular"
        )
        Row(Modifier.fillMaxWidth().testTag("report-date-origin-row-r375"), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Picks the anchor date, and also the end date for custom ranges.
            DriveMaxOutlinedButton({
                // DatePickerDialog months run from 0, hence the +1 into LocalDate and the -1 back
                // out; picker month 0 is January. For custom ranges the end picker opens after the
                // anchor is set, so a reload may start between the two picks.
                DatePickerDialog(context, { _, year, month, day ->
                    anchor = LocalDate.of(year, month + 1, day)
                    if (period == ReportPeriodR363.CUSTOM && kind != ReportKindR363.AGENDA) {
                        DatePickerDialog(context, { _, endYear, endMonth, endDay ->
                            end = LocalDate.of(endYear, endMonth + 1, endDay)
                        }, end.year, end.monthValue - 1, end.dayOfMonth).show()
                    }
                }, anchor.year, anchor.monthValue - 1, anchor.dayOfMonth).show()
            }, Modifier.weight(1f), contentPadding = PaddingValues(6.dp, 7.dp)) {
                // In custom mode two dates are involved, so the button shows a generic label
                // instead of one date.
                Text(if (period == ReportPeriodR363.CUSTOM && kind != ReportKindR363.AGENDA) "Datas" else anchor.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), fontSize = 13.sp, lineHeight = 18.sp, softWrap = false, maxLines = 1)
            }
            Box(Modifier.weight(1f)) {
                // provider is set only from origins, so the label lookup finds a match.
                // "drivemax.private" is shortened to fit.
                DriveMaxOutlinedButton({ providersOpen = true }, Modifier.fillMaxWidth(), contentPadding = PaddingValues(6.dp, 7.dp)) { val label = if (provider == "drivemax.private") "Partic." else origins.first { it.first == provider }.second; Text("Origem: $label", fontSize = 13.sp, lineHeight = 18.sp, softWrap = false, maxLines = 1) }
                DropdownMenu(providersOpen, { providersOpen = false }) { origins.forEach { item -> DropdownMenuItem({ Text(item.second) }, { provider = item.first; providersOpen = false }) } }
            }
        }
        // Shows the resolved range, which for a day or week may start before the anchor; it is
        // hidden when the range is null.
        range?.let { Text("${it.start.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))} a ${it.endInclusive.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))}", softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelLarge) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The box affects the query only for the financial kinds, but every preview is
            // filtered by it through forPreview.
            Checkbox(includeEvents, { includeEvents = it }, Modifier.testTag("report-include-events-r365"))
            Text("Incluir eventos", softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelLarge)
        }
        if (financialEvents && includeEvents) Box { DriveMaxOutlinedButton({ eventsOpen = true }, Modifier.fillMaxWidth()) { Text("Evento: ${event?.let { ReportPresentationR363.event(ReportEventKindR363.valueOf(it)) } ?: "Todos"}", softWrap = false, maxLines = 1) }; DropdownMenu(eventsOpen, { eventsOpen = false }) { DropdownMenuItem({ Text("Todos") }, { event = null; eventsOpen = false }); ReportEventKindR363.entries.forEach { dropdownItem -> DropdownMenuItem({ Text(ReportPresentationR363.event(dropdownItem) ?: dropdownItem.name) }, { event = dropdownItem.name; eventsOpen = false }) } } }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth()); error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        currentSnapshot?.let { selectedSnapshot ->
            if (selectedSnapshot.originalServices.any { ReportFactsR363.eligibility(it) == "editable" }) {
                DriveMaxOutlinedButton({ if (allowed()) factsSnapshot = selectedSnapshot }, Modifier.fillMaxWidth()) { Text("Revisar registros") }
            }
            if (kind == ReportKindR363.ZONES) {
                // Disabled while a zone preview is pending, so repeated taps add nothing.
                DriveMaxButton(::visualize, Modifier.fillMaxWidth().testTag("report-visualize-r365"), !zonePreviewRequested) {
                    Text(if (zonePreviewRequested) "Preparando…" else "Visualizar", softWrap = false, maxLines = 1)
                }
                DriveMaxOutlinedButton({ zoneSettingsOpen = true }, Modifier.fillMaxWidth()) { Text("Configurar zonas") }
            } else {
                val document = presentation?.takeIf { it.source === selectedSnapshot && it.kind == kind }?.document
                if (document == null) LinearProgressIndicator(Modifier.fillMaxWidth())
                else DriveMaxButton(::visualize, Modifier.fillMaxWidth().testTag("report-visualize-r365")) { Text("Visualizar") }
            }
        }
    }
    // Mirrors the visualize conditions and also waits while a load is running.
    val canUseShortcut = !busy && currentSnapshot != null && (kind == ReportKindR363.ZONES || presentation?.takeIf { it.source === currentSnapshot && it.kind == kind } != null)
    // The view and PDF shortcuts both call visualize. The bar is hidden while any preview, panel
    // or dialog is open, and its scope is per owner and kind.
    PageShortcutR361(listOf(
        PageShortcutActionR361("filters","Filtros",Icons.Outlined.FilterList){scope.launch { scroll.animateScrollTo(0) }},
        PageShortcutActionR361("view","Visualizar",Icons.Outlined.Visibility,canUseShortcut){visualize()},
        PageShortcutActionR361("pdf","PDF / imprimir",Icons.Outlined.Print,canUseShortcut){visualize()}
    ),"Atalhos de Relatórios", scopeKey = "reports:$owner:${kind.name}", visible = preview == null && factsSnapshot == null && !zoneSettingsOpen && !zonePreviewRequested)
}

/** Reads the owner's sources for the query's range, provider and event off the main thread's caller. */
private fun loadFinancialSnapshotR363(allowed: () -> Boolean, context: android.content.Context, owner: String, range: FinancialPeriodRange, query: ReportCenterQueryR363): ReportFinancialSnapshotR363 =
    ReportDataSourceR363.load(context, owner, range, query.provider, query.event, allowed = allowed)

/** The document of the chosen kind: the cash statement for STATEMENT, the financial presentation otherwise. */
private fun prepareReportDocumentR363(snapshot: ReportFinancialSnapshotR363, kind: ReportKindR363): ReportDocumentR363 =
    if (kind == ReportKindR363.STATEMENT) CashStatementR374.document(snapshot) else ReportPresentationR363.financial(snapshot, kind)
