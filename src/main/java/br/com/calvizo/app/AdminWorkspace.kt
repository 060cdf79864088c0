/*
 * Builds the administrative screen as a Compose function that keeps every piece of screen state in
 * remembered holders and passes those holders to helpers such as validateAdmin,
 * adminWorkspaceOpenUser and AdminWorkspaceColumnContent, which read and write them directly. A
 * keyed LaunchedEffect reloads data whenever the revision, section, search, page offset, applied
 * report period or the refreshKey counter changes, and each reload re-checks the admin role before
 * fetching. Content appears only while authorized is true and authorizedRevision equals the
 * current revision. Every write takes two steps: a form or dialog asks AdminRepository to build an
 * AdminMutation, then a confirmation dialog runs it on the IO dispatcher and bumps refreshKey. The
 * window is marked FLAG_SECURE for as long as the workspace is composed.
 */
package br.com.calvizo.app

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.PeopleOutline
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.math.BigDecimal
import java.time.LocalDate
import java.time.Year
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// region Administrative workspace
val adminMonths = listOf("Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho", "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro")
/**
 * Keeps only the object elements of the array at key, so [{…}, 3, {…}] yields two rows; a missing
 * key or a value that is not an array yields an empty list.
 */
fun JSONObject.admRows(key: String) = optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()
/**
 * optString turns a missing key into "" but a JSON null into the text "null", so that text is
 * mapped to "" as well; a stored string "null" is emptied the same way.
 */
fun JSONObject.admText(key: String) = optString(key).takeIf { it != "null" }.orEmpty()
/**
 * Any plan code other than "basic" or "premium", including an empty one, is labelled "Não
 * classificado".
 */
fun adminPlanLabel(plan: String) = when (plan) { "basic" -> "Básico"; "premium" -> "Premium"; else -> "Não classificado" }
/**
 * commercialSession defaults to a fresh AdminCommercialSessionMemory that is remembered per
 * repository. onState receives AuthView updates from the helpers that validate, print and open
 * users.
 */
@Composable fun AdminWorkspace(repository: AuthRepository, revision: Int, commercialSession: AdminCommercialSessionMemory = remember(repository) { AdminCommercialSessionMemory() }, onSupport: () -> Unit = {}, onValidationStarted: () -> Unit = {}, onState: (AuthView) -> Unit) {
    val context = LocalContext.current
    val securityActivity = context as? Activity
    // Keyed on the activity: marks the window FLAG_SECURE and, on API 31+, hides overlay windows;
    // onDispose reverses both. If the context is not an Activity, nothing is applied.
    DisposableEffect(securityActivity) {
        securityActivity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) securityActivity?.window?.setHideOverlayWindows(true)
        onDispose {
            securityActivity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) securityActivity?.window?.setHideOverlayWindows(false)
        }
    }
    // Both repositories are rebuilt only when the AuthRepository instance changes, so they keep
    // their identity across recompositions.
    val adminRepository = remember(repository) { AdminRepository(repository) }
    val paymentRepository = remember(repository) { PaymentRepository(repository) }
    val scope = rememberCoroutineScope()
    // Each holder is kept as a val so it can be handed to helper functions that write it, next to
    // a delegated var for use here; both refer to the same state.
    val authorizedState = remember { mutableStateOf(false) }; var authorized by authorizedState
    val authorizedRevisionState = remember { mutableIntStateOf(-1) }; var authorizedRevision by authorizedRevisionState
    val loadingState = remember { mutableStateOf(false) }; var loading by loadingState
    val errorState = remember { mutableStateOf("") }; var error by errorState
    val messageState = remember { mutableStateOf("") }; var message by messageState
    // Only the section, the year draft and the draft months use rememberSaveable and survive
    // recreation; search, paging, selection and loaded data start over.
    val sectionState = rememberSaveable { mutableStateOf("overview") }; var section by sectionState
    var menuExpanded by rememberCollapsedMenu("admin-main-menu")
    val selectedStatusState = remember { mutableStateOf("Todas as situações") }; var selectedStatus by selectedStatusState
    var statusMenuOpen by remember { mutableStateOf(false) }
    val queryState = remember { mutableStateOf("") }; var query by queryState
    val appliedQueryState = remember { mutableStateOf("") }; var appliedQuery by appliedQueryState
    // Offset of the current result page; the pager moves it in steps of 25.
    val offsetState = remember { mutableIntStateOf(0) }; var offset by offsetState
    // Draft values edited in reportPeriod. They do not trigger a reload until Aplicar copies them
    // into the applied holders below.
    val yearState = rememberSaveable { mutableStateOf(Year.now().value.toString()) }; var year by yearState
    // Draft month bounds, 1 to 12; reportPeriod reads adminMonths at index value minus 1, so 1
    // shows "Janeiro".
    val firstMonthState = rememberSaveable { mutableIntStateOf(1) }; var firstMonth by firstMonthState
    val lastMonthState = rememberSaveable { mutableIntStateOf(12) }; var lastMonth by lastMonthState
    // The applied year and months are keys of the reload effect, so changing them refetches the
    // report.
    val appliedYearState = remember { mutableIntStateOf(Year.now().value) }; var appliedYear by appliedYearState
    val appliedFirstMonthState = remember { mutableIntStateOf(1) }; var appliedFirstMonth by appliedFirstMonthState
    val appliedLastMonthState = remember { mutableIntStateOf(12) }; var appliedLastMonth by appliedLastMonthState
    val pageState = remember { mutableStateOf<JSONObject?>(null) }; var page by pageState
    val reportState = remember { mutableStateOf<JSONObject?>(null) }; var report by reportState
    // Recomputed on every recomposition in the São Paulo zone; the overview panel and
    // validateAdmin both use it as the current year and month.
    val overviewRequestDate = LocalDate.now(ZoneId.of("America/Sao_Paulo"))
    val selectedUserState = remember { mutableStateOf<JSONObject?>(null) }; var selectedUser by selectedUserState
    val selectedUserIdState = remember { mutableStateOf("") }; var selectedUserId by selectedUserIdState
    val detailTabState = remember { mutableStateOf("summary") }; var detailTab by detailTabState
    // A plain counter bumped wherever a reload is wanted; it is a key of the reload effect, so any
    // increment reruns validation and fetching even when nothing else changed.
    val refreshKeyState = remember { mutableIntStateOf(0) }; var refreshKey by refreshKeyState
    // An empty string means no form is open; any other value is the kind of form to show, and
    // entry holds the item it works on.
    val formState = remember { mutableStateOf("") }; var form by formState
    val entryState = remember { mutableStateOf(JSONObject()) }; var entry by entryState
    val lifecycle = (context as? LifecycleOwner)?.lifecycle
    // Starts from the lifecycle's current state and is recreated whenever the lifecycle owner
    // changes.
    var screenResumed by remember(lifecycle) { mutableStateOf(lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true) }
    DisposableEffect(lifecycle) {
        // Every lifecycle event re-reads the current state instead of mapping the event, so the
        // flag is true only at RESUMED or later.
        val observer = LifecycleEventObserver { _, _ -> screenResumed = lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }
    // The AdminMutation prepared by a form and awaiting confirmation; null when no confirmation
    // dialog is shown.
    val pendingActionState = remember { mutableStateOf<AdminMutation?>(null) }; var pendingAction by pendingActionState
    val reconciliationState = remember { mutableStateOf<JSONObject?>(null) }; var reconciliation by reconciliationState
    val reconciliationOwnerState = remember { mutableStateOf("") }; var reconciliationOwner by reconciliationOwnerState
    val adminOwnerState = remember { mutableStateOf("") }; var adminOwner by adminOwnerState
    // Read once per repository from EffectiveAccessRuntime; it can be null, and the refresh
    // trigger, Play history panel and payments tab all depend on it.
    var financialRequesterUserId by remember(repository) { mutableStateOf(EffectiveAccessRuntime.current().userId) }
    val backRegistry = LocalNativeBackRegistry.current
    // Closes the innermost open layer first; returns false when there is nothing left to close.
    val handleBack by rememberUpdatedState {
        // The order sets which layer closes first. While loading, back is consumed without closing
        // anything. With a form open over a selected user, the first press closes the form and the
        // second closes the user.
        when {
            loading -> true
            form.isNotBlank() -> { form = ""; true }
            pendingAction != null -> { pendingAction = null; true }
            reconciliation != null -> { reconciliation = null; true }
            selectedUser != null -> { selectedUser = null; selectedUserId = ""; true }
            menuExpanded -> { menuExpanded = false; true }
            // Leaving a section by back returns to the overview and clears the page, report,
            // offset and both query values; the status filter is left as it is.
            section != "overview" -> { section = "overview"; page = null; report = null; offset = 0; query = ""; appliedQuery = ""; true }
            else -> false
        }
    }
    // Registers once per registry and calls handleBack through rememberUpdatedState, so the
    // registered callback always sees the latest state without re-registering.
    DisposableEffect(backRegistry) {
        val remove = backRegistry?.register { handleBack() }
        onDispose { remove?.invoke() }
    }
    // When the workspace leaves composition, or its context or repository changes, the
    // authorization and all loaded or open data are dropped so nothing stale survives into a new
    // session.
    DisposableEffect(context, repository) {
        onDispose { authorized = false; authorizedRevision = -1; page = null; report = null; selectedUser = null; selectedUserId = ""; pendingAction = null; reconciliation = null; form = "" }
    }
    // Read through rememberUpdatedState so the effect below sees the current value without listing
    // these states as keys.
    val refreshBlocked by rememberUpdatedState(loading || form.isNotBlank() || pendingAction != null || reconciliation != null)
    // Resuming the screen, gaining authorization, a new requester or a section change bumps
    // refreshKey. Example: the app comes back to the foreground with no dialog open, so
    // screenResumed turns true, refreshKey goes from 3 to 4 and the reload effect runs again. An
    // open dialog or a running load suppresses this.
    LaunchedEffect(screenResumed, authorized, financialRequesterUserId, section) {
        if (screenResumed && authorized && financialRequesterUserId != null && !refreshBlocked) refreshKey++
    }
    // Every reload checks the admin role again before any data is fetched (validateAdmin): a new
    // revision drops the grant first, and the server's answer sets it.
    LaunchedEffect(revision, section, appliedQuery, offset, refreshKey, appliedYear, appliedFirstMonth, appliedLastMonth, financialRequesterUserId) {
        // All the holders are passed in so validateAdmin can write the grant, the loaded page or
        // report, messages and the loading flag; a change in any key cancels the running call and
        // starts a new one.
        validateAdmin(revision, onValidationStarted, commercialSession, onState, authorizedRevisionState, authorizedState, selectedUserState, selectedUserIdState, pendingActionState, reconciliationState, formState, pageState, reportState, messageState, loadingState, errorState, repository, adminOwnerState, sectionState, adminRepository, appliedQueryState, offsetState, overviewRequestDate, appliedYearState, appliedFirstMonthState, appliedLastMonthState)
    }

    // Ignored while loading. Every switch resets paging, search, the status filter, selection and
    // loaded data, and closes the main menu.
    fun changeSection(next: String) {
        if (loading) return
        section = next; offset = 0; selectedUser = null; selectedUserId = ""; page = null; report = null; appliedQuery = ""; query = ""; selectedStatus = "Todas as situações"; menuExpanded = false
    }
    // Local shorthand that binds the workspace's own holders to the shared showForm.
    fun showForm(kind: String, item: JSONObject) { showForm(loadingState, entryState, formState, kind, item) }
    // loading is set on the main thread before the print helper runs, which disables the controls
    // gated on !loading at once.
    fun printChecked(title: String, lines: List<String>) {
        // Printing checks the role again right before output (adminWorkspacePrintChecked).
        scope.launch { loading = true; adminWorkspacePrintChecked(onState, context, title, lines, repository, commercialSession, errorState, authorizedState, pageState, reportState, selectedUserState, selectedUserIdState, pendingActionState, reconciliationState, formState, loadingState) }
    }
    // Delegates to adminWorkspaceOpenUser with the current revision and the holders it fills with
    // the user's detail and tab.
    fun openUser(id: String, tab: String) = adminWorkspaceOpenUser(revision, scope, loadingState, errorState, adminRepository, authorizedRevisionState, authorizedState, selectedUserIdState, selectedUserState, detailTabState, commercialSession, onState, pageState, reportState, pendingActionState, reconciliationState, formState, id, tab)

    // Errors show even without authorization, while success messages need an active grant.
    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    if (authorized && message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
    // Requires a grant for this exact revision: after the revision changes, nothing below is shown
    // until validation sets authorizedRevision to the new value.
    if (authorized && authorizedRevision == revision) {
        AdminApprovedHeader(menuExpanded) { menuExpanded = !menuExpanded }
        if (menuExpanded) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // Pairs of section id and label; the id is what changeSection stores and what the
                // branches below compare against.
                listOf("overview" to "Visão geral", "users" to "Usuários", "accounts" to "Assinaturas", "finance" to "Pagamentos", "commercial" to "Comercial", "reports" to "Relatórios").forEach { (id, label) ->
                    val icon = when (id) { "overview" -> Icons.Outlined.Dashboard; "users" -> Icons.Outlined.PeopleOutline; "accounts" -> Icons.Outlined.StarOutline; "finance" -> Icons.Outlined.CreditCard; "commercial" -> Icons.Outlined.Campaign; else -> Icons.Outlined.BarChart }
                    // Each entry is disabled while loading and marked selected when its id matches
                    // the current section.
                    RefinedMenu(label, icon, enabled = !loading, selected = section == id, level = MenuLevel.SECONDARY, onClick = { changeSection(id) })
                }
            }
        }
        if (section == "commercial") {
            // Keyed on the current commercial session, so the panel and its remembered state
            // restart when the session changes.
            key(commercialSession.current) { AdminCommercialPanel(repository, commercialSession.current) }
            // Returns from AdminWorkspace itself, so in the commercial section the shortcut bar,
            // the validate button and every dialog further down are not composed.
            return
        }
        if (section == "overview") {
            // The overview receives the year and month of the São Paulo request date and can jump
            // to another section through changeSection.
            AdminOverviewPanel(report, page, overviewRequestDate.year, overviewRequestDate.monthValue, loading, { changeSection(it) }, onSupport)
        } else if (section == "reports") {
            RefinedTitle("Relatórios", "Reports")
            // Reports use the shared period controls; Aplicar bumps refreshKey, which reloads the
            // report.
            reportPeriod(appliedFirstMonthState, appliedLastMonthState, appliedYearState, yearState, firstMonthState, lastMonthState, loadingState, errorState, refreshKeyState)
            report?.let { AdminAccountSummary(it, true) }
            // Printing is enabled only once a report is loaded; the finance listing is built from
            // the report alone, with no page and offset 0.
            AdminSmallAction("Imprimir", !loading && report != null) { printChecked("DriveMax · relatório", AdminPrinting.listLines("finance", null, report, 0)) }
        } else if (section == "finance" && selectedUser == null) {
            // Runs only when no user is open and a page has been loaded. Search text is capped at
            // 100 characters; Previous clamps at zero, so offset 10 goes to 0, not to -15.
            page?.let { data ->
                AdminApprovedFinance(
                    data.admRows("items"), loading, query, { if (it.length <= 100) query = it }, { appliedQuery = query; offset = 0; refreshKey++ },
                    selectedStatus, { selectedStatus = it }, { showForm("receipt-new", JSONObject()) },
                    { printChecked("DriveMax · financeiro", AdminPrinting.listLines(section, page, report, offset)) },
                    offset, data.optBoolean("has_more"), { offset = (offset - 25).coerceAtLeast(0) }, { offset += 25 },
                    { id, tab -> openUser(id, tab) }, { showForm("receipt-edit", it) }, { showForm("void", it) },
                    screenResumed && form.isBlank() && pendingAction == null && reconciliation == null,
                    { item -> AdminReceiptContent(item, loadingState, entryState, formState, reconciliationState, adminOwnerState, reconciliationOwnerState) },
                    { AdminReportContent(appliedFirstMonthState, appliedLastMonthState, appliedYearState, yearState, firstMonthState, lastMonthState, loadingState, errorState, refreshKeyState, reportState) },
                )
            }
            // The Play purchase history is shown only for a requester id that passes
            // AdminRules.validId. Its refresh signal joins revision and refreshKey, so a change in
            // either reloads the panel.
            financialRequesterUserId?.takeIf { AdminRules.validId(it) }?.let { PlayPurchaseHistoryPanel(repository, it, true, refreshSignal = "$revision:$refreshKey") }
            // The manual Pix and provider test callbacks drop the grant and loaded data and bump
            // refreshKey, so the role is validated again before anything is shown.
            ManualPixAdminSection(repository, "$revision:$refreshKey") { onValidationStarted(); authorized = false; page = null; selectedUser = null; report = null; refreshKey++ }
            ProviderPaymentTestPanel(repository, "$revision:$refreshKey") { onValidationStarted(); authorized = false; page = null; selectedUser = null; report = null; refreshKey++ }
        } else {
            // Reached for users, accounts, and finance with a user open.
            if (menuExpanded) {
                AdminFold("Cadastros e ações", "Menu expandido", true) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) { AdminActionsRow(sectionState, loadingState, entryState, formState, selectedUserState, queryState, appliedQueryState, offsetState, refreshKeyState) }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("GESTÃO DO APLICATIVO", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 9.sp, letterSpacing = 1.sp)
                    // Any section other than users or accounts, here only finance with a user
                    // open, is titled "Financeiro".
                    Text(when (section) { "users" -> "Usuários"; "accounts" -> "Assinaturas"; else -> "Financeiro" }, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
                // In accounts, Incluir opens the account form; in every other section here it
                // opens user creation.
                DriveMaxButton({ showForm(if (section == "accounts") "account" else "create", JSONObject()) }, enabled = !loading) { Text("Incluir") }
            }
            Text("Cadastro e histórico conectados.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    query, { if (it.length <= 100) query = it }, Modifier.weight(1f), enabled = !loading, textStyle = DriveMaxFieldText,
                    placeholder = { Text("Pesquisar") }, leadingIcon = { Icon(Icons.Outlined.Search, null) },
                    trailingIcon = { IconButton({ appliedQuery = query; offset = 0; refreshKey++ }, enabled = !loading) { Icon(Icons.Outlined.Search, "Pesquisar") } },
                    singleLine = true, shape = RoundedCornerShape(10.dp),
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Box {
                    DriveMaxOutlinedButton({ statusMenuOpen = true }, enabled = !loading, shape = RoundedCornerShape(9.dp), contentPadding = PaddingValues(10.dp, 6.dp)) { Text(selectedStatus, fontSize = 11.sp) }
                    // The chosen status only filters the rows already loaded in
                    // AdminWorkspaceColumnContent; it is not a reload key.
                    DropdownMenu(statusMenuOpen, { statusMenuOpen = false }) {
                        // The situations the results filter (AdminWorkspaceColumnContent) tells apart.
                        listOf("Todas as situações", "Ativos nesta página", "Bloqueados nesta página").forEach { status ->
                            DropdownMenuItem(text = { Text(status) }, onClick = { selectedStatus = status; statusMenuOpen = false })
                        }
                    }
                }
                // Prints the current section's listing, built from the page, report and offset; it
                // stays disabled until a page is loaded.
                DriveMaxOutlinedButton({ printChecked("DriveMax · resultados", AdminPrinting.listLines(section, page, report, offset)) }, enabled = !loading && page != null, shape = RoundedCornerShape(9.dp), contentPadding = PaddingValues(10.dp, 6.dp)) { Text("Imprimir", fontSize = 11.sp) }
            }
            // Only accounts and finance show the report period and its summary.
            if (section in setOf("accounts", "finance")) {
                reportPeriod(appliedFirstMonthState, appliedLastMonthState, appliedYearState, yearState, firstMonthState, lastMonthState, loadingState, errorState, refreshKeyState)
                report?.let { AdminAccountSummary(it) }
            }
            selectedUser?.let { detail ->
                key(selectedUserId) {
                    // getJSONObject throws if the detail has no "user" object; access falls back
                    // to an empty object.
                    val user = detail.getJSONObject("user")
                    val access = detail.optJSONObject("access") ?: JSONObject()
                    AdminApprovedProfile(detail, detailTab, loading, { detailTab = it }, { selectedUser = null; selectedUserId = "" }, { showForm("edit", user) }, { showForm("delete-user", user) }, { printChecked("DriveMax · Ficha integrada", AdminPrinting.userLines(detail)) }) {
                        when (detailTab) {
                            "account" -> AccountActions(access, loading) { kind, item -> showForm(kind, item ?: JSONObject()) }
                            "payments" -> PaymentsPanel(detail, loading, selectedUserId, { kind, item -> showForm(kind, item ?: JSONObject()) }, financialRequesterUserId, repository, revision, refreshKey)
                            "access" -> {
                                AdminSmallAction("Liberar módulo", !loading) { showForm("module-enable", access) }
                                AdminSmallAction("Revogar módulo", !loading) { showForm("module-revoke", access) }
                                AdminSmallAction("Bloquear", !loading) { showForm("block", user) }
                            }
                            else -> AdminSmallAction("Atualizar ficha", !loading) { openUser(selectedUserId, detailTab) }
                        }
                    }
                }
            }
            // The results list is hidden while a user profile is open.
            if (selectedUser == null) {
                page?.let { data ->
                    key(selectedUserId, section, offset) {
                        AdminFold("Resultados", "${data.admRows("items").size} registros nesta página", selectedUser == null) {
                            with(AdminWorkspaceColumnContent(data, selectedStatusState, sectionState, loadingState, entryState, formState, revision, scope, adminRepository, commercialSession, onState, errorState, authorizedRevisionState, authorizedState, selectedUserIdState, selectedUserState, detailTabState, pageState, reportState, pendingActionState, reconciliationState, offsetState)) { Content() }
                        }
                    }
                }
            }
        }
    }
    // The shortcut bar is left out in finance, and commercial has already returned.
    if (authorized && authorizedRevision == revision && section != "finance" && section != "commercial") {
        // Users and accounts get search and record actions; edit and delete need an open user.
        // Other sections, such as overview and reports, get navigation and refresh only.
        val contextActions = if (section in setOf("users", "accounts")) listOf(
            PageShortcutActionR361("search", "Pesquisar", Icons.Outlined.Search, !loading) { appliedQuery = query; offset = 0; refreshKey++ },
            PageShortcutActionR361("refresh", "Atualizar", Icons.Outlined.Refresh, !loading) { refreshKey++ },
            PageShortcutActionR361("include", "Incluir", Icons.Outlined.Add, !loading) { showForm(if (section == "accounts") "account" else "create", JSONObject()) },
            PageShortcutActionR361("edit", "Alterar", Icons.Outlined.Edit, !loading && selectedUser != null) { selectedUser?.getJSONObject("user")?.let { showForm(if (section == "accounts") "account" else "edit", it) } },
            PageShortcutActionR361("delete", "Excluir", Icons.Outlined.DeleteOutline, !loading && selectedUser != null, true) { selectedUser?.getJSONObject("user")?.let { showForm(if (section == "accounts") "account-cancel" else "delete-user", it) } },
            PageShortcutActionR361("print", "Imprimir", Icons.Outlined.Print, !loading && page != null) { printChecked("DriveMax · resultados", AdminPrinting.listLines(section, page, report, offset)) },
        ) else listOf(
            PageShortcutActionR361("users", "Cadastros", Icons.Outlined.PeopleOutline, !loading) { changeSection("users") },
            PageShortcutActionR361("finance", "Financeiro", Icons.Outlined.AccountBalanceWallet, !loading) { changeSection("finance") },
            PageShortcutActionR361("refresh", "Atualizar", Icons.Outlined.Refresh, !loading) { refreshKey++ },
        )
        // The scope key changes with the section and requester; the bar hides while loading, while
        // off screen, or while any form or confirmation is open.
        PageShortcutR361(contextActions, "Ações administrativas", scopeKey = "admin:$section:$financialRequesterUserId", visible = screenResumed && !loading && form.isBlank() && pendingAction == null && reconciliation == null)
    }
    // Shown even without a grant; its only effect is to bump refreshKey, which reruns
    // validateAdmin and the fetch.
    AdminSmallAction("Validar acesso e atualizar", !loading) { refreshKey++ }
    if (authorized && authorizedRevision == revision && form.isNotBlank()) {
        // Changes on one open profile or receipt use AdminEditDialog; creation, deletion, account
        // and receipt forms use AdminWorkspaceForm. Either one closes the form and stores the
        // prepared mutation in pendingAction.
        if (form in setOf("edit", "block", "module-enable", "module-revoke", "void")) {
            AdminEditDialog(form, entry, adminRepository, selectedUserId, { form = "" }, { pendingAction = it; form = "" })
        } else {
            // The rows of the loaded page are passed to the form as its user list.
            AdminWorkspaceForm(form, entry, selectedUserId, page?.admRows("items").orEmpty(), adminRepository, { form = "" }, { pendingAction = it; form = "" })
        }
    }
    // Shown only under a grant for the current revision. Dismissal is blocked while loading, so a
    // reconciliation in progress cannot be closed halfway.
    reconciliation?.takeIf { authorized && authorizedRevision == revision }?.let { item ->
        AlertDialog(
            onDismissRequest = { if (!loading) reconciliation = null },
            confirmButton = {
                DriveMaxButton({
                    scope.launch {
                        loading = true; error = ""
                        // The refresh runs on IO with the administrator flag and the expected
                        // owner. Success closes the dialog, sets the message and reloads; failure
                        // keeps the dialog open with the exception's message.
                        runCatching { withContext(Dispatchers.IO) { paymentRepository.refresh(item.admText("id"), administrator = true, expectedOwner = reconciliationOwner) } }.onSuccess { reconciliation = null; message = "Conciliação registrada."; refreshKey++ }.onFailure { error = it.message.orEmpty() }
                        // Reset after either outcome, because runCatching has already caught any
                        // failure.
                        loading = false
                    }
                }, enabled = !loading) { Text("Confirmar") }
            },
            dismissButton = { TextButton({ reconciliation = null }, enabled = !loading) { Text("Cancelar") } },
            title = { Text("Conciliar pagamento") },
            text = { Column { Text(item.admText("description")); if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error) } },
        )
    }
    // Confirms the mutation prepared by a form under the same grant and loading guard as the
    // reconciliation dialog.
    pendingAction?.takeIf { authorized && authorizedRevision == revision }?.let { mutation ->
        AlertDialog(
            onDismissRequest = { if (!loading) pendingAction = null },
            confirmButton = {
                DriveMaxButton({
                    scope.launch {
                        loading = true; error = ""
                        // On success the open profile is closed as well, so the reload shows the
                        // updated list instead of a stale detail; a failure stays in the dialog.
                        runCatching { withContext(Dispatchers.IO) { adminRepository.execute(mutation) } }.onSuccess { pendingAction = null; selectedUser = null; selectedUserId = ""; message = "Alteração registrada."; refreshKey++ }.onFailure { error = it.message.orEmpty() }
                        loading = false
                    }
                }, enabled = !loading) { Text("Confirmar") }
            },
            dismissButton = { TextButton({ pendingAction = null }, enabled = !loading) { Text("Cancelar") } },
            title = { Text(mutation.title) },
            text = { Column { Text(mutation.description); if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error) } },
        )
    }
}
/** Opens the form of the given kind on item. Forms cannot open while busy. */
internal fun showForm(busy: MutableState<Boolean>, entry: MutableState<JSONObject>, form: MutableState<String>, kind: String, item: JSONObject = JSONObject()) {
    // While busy, the call does nothing: neither the item nor the form kind changes.
    if (!busy.value) { entry.value = item; form.value = kind }
}

/** The report period: the year field, the months and Aplicar, which applies them and reloads. */
@Composable
internal fun reportPeriod(appliedFirst: MutableIntState, appliedLast: MutableIntState, appliedYear: MutableIntState, year: MutableState<String>, first: MutableIntState, last: MutableIntState, busy: MutableState<Boolean>, message: MutableState<String>, refresh: MutableIntState, compact: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        // The length check runs on the raw input before the non-digits are removed, so no more
        // than four characters are ever stored.
        OutlinedTextField(year.value, { if (it.length <= 4) year.value = it.filter(Char::isDigit) }, Modifier.weight(1f), enabled = !busy.value, singleLine = true, textStyle = DriveMaxFieldText)
        // Months index adminMonths from 1, so first = 3 and last = 5 read "Março a Maio"; values
        // outside 1 to 12 would fall outside the list.
        if (!compact) Text("${adminMonths[first.intValue - 1]} a ${adminMonths[last.intValue - 1]}", fontSize = 11.sp)
        AdminSmallAction("Aplicar", !busy.value) {
            // An empty field gives null and only sets the message; the applied period stays
            // unchanged.
            val parsed = year.value.toIntOrNull()
            // refresh is bumped so Aplicar reloads even when the period did not change.
            if (parsed == null) message.value = "Informe um ano válido." else { appliedYear.intValue = parsed; appliedFirst.intValue = first.intValue; appliedLast.intValue = last.intValue; refresh.intValue++ }
        }
    }
}
/**
 * Collapsible card with two modes: controlled shows or hides the content from initiallyOpen alone,
 * while the local mode keeps its own open flag and lets the header toggle it.
 */
@Composable
fun AdminFold(
    title: String,
    summary: String,
    initiallyOpen: Boolean = false,
    onToggle: (() -> Unit)? = null,
    controlled: Boolean = false,
    requestOpenSequence: Int = 0,
    content: @Composable ColumnScope.() -> Unit
) {
    // A controlled fold shows its content directly, without the card header.
    if (controlled) {
        // In controlled mode initiallyOpen decides visibility on every composition; false renders
        // nothing.
        if (initiallyOpen) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
        }
        return
    }
    // The local open flag comes from rememberCollapsedMenu, keyed by "admin-fold" and the title.
    var localOpen by rememberCollapsedMenu("admin-fold", title)
    // Controlled mode has already returned here, so open always equals localOpen.
    val open = if (controlled) initiallyOpen else localOpen
    // Each new positive requestOpenSequence opens the fold once; 0 never does, and closing stays
    // with the header.
    LaunchedEffect(requestOpenSequence) { if (requestOpenSequence > 0) localOpen = true }
    AluminiumCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(
                onClick = { localOpen = !open },
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold)
                    Text(summary, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Shows "−" when open and "+" when closed.
                AdminIcon(if (open) "−" else "+")
            }
        }
        if (open) content()
    }
}

@Composable
fun AdminSmallAction(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Compact outlined button with tighter padding and a one-line label.
    DriveMaxOutlinedButton(
        enabled = enabled,
        onClick = onClick,
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
    ) { adminCompactText(label) }
}

// The fold's open/close marker, drawn in the primary colour.
@Composable
private fun AdminIcon(symbol: String) {
    // Used only as the fold's marker character.
    Text(symbol, color = MaterialTheme.colorScheme.primary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

// One-line label of the small admin actions.
@Composable
private fun adminCompactText(label: String) {
    // A single line without wrapping; a long label is cut at the button's width.
    Text(label, fontSize = 11.sp, maxLines = 1, softWrap = false)
}

/** Call form of JSONObject.admText, as the admin rows and cards use it. */
@JvmName("admTextOf")
fun admText(value: JSONObject, key: String) = value.admText(key)

/** Call form of JSONObject.admRows, as the admin rows and cards use it. */
@JvmName("admRowsOf")
fun admRows(value: JSONObject, key: String) = value.admRows(key)

/**
 * Validates the form through the repository, which builds the AdminMutation, and hands it to
 * onPrepared. Nothing is written here; the caller runs the mutation after its own confirmation.
 */
@Composable
private fun AdminWorkspaceForm(
    kind: String,
    entry: JSONObject,
    userId: String,
    users: List<JSONObject>,
    api: AdminRepository,
    onCancel: () -> Unit,
    onPrepared: (AdminMutation) -> Unit,
) {
    // Every field is remembered without keys, so the values last as long as the dialog stays
    // composed.
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val model = remember { mutableStateOf("") }
    val year = remember { mutableStateOf("") }
    // New users default to the "flex" fuel.
    val fuel = remember { mutableStateOf("flex") }
    // The linked user defaults to the entry's user_id, falling back to the open profile.
    val uid = remember { mutableStateOf(entry.admText("user_id").ifBlank { userId }) }
    // The account form starts with 30 days.
    val days = remember { mutableStateOf("30") }
    // Editing pre-fills the amount from cents at scale 2, so 1990 becomes "19.90".
    val amount = remember { mutableStateOf(if (kind == "receipt-edit") BigDecimal.valueOf(entry.optLong("amount_cents"), 2).toPlainString() else "") }
    val reference = remember { mutableStateOf(entry.admText("reference")) }
    // A receipt without a plan defaults to "unclassified", which adminPlanLabel shows as "Não
    // classificado".
    val plan = remember { mutableStateOf(entry.admText("plan").ifBlank { "unclassified" }) }
    val confirmation = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // The content is rebuilt when the kind, the user list or the profile id changes; it shares the
    // field holders above, so typed values survive the rebuild.
    val content = remember(kind, users, userId) {
        AdminWorkspaceFormContent(kind, users, userId, name, email, password, phone, model, year, fuel, uid, days, amount, reference, plan, confirmation, reason, error)
    }
    // Any kind not listed, such as receipt-new, gets the new manual entry title.
    val title = when (kind) {
        "create" -> "Incluir usuário"
        "delete-user" -> "Excluir usuário"
        "account" -> "Liberar / alterar conta"
        "account-cancel" -> "Cancelar Premium"
        "receipt-edit" -> "Alterar lançamento manual"
        else -> "Novo lançamento manual"
    }
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            DriveMaxButton({
                // Cleared first, so an earlier failure does not linger after a new attempt.
                error.value = ""
                // Every check failure is an IllegalArgumentException whose message is shown; an
                // unknown kind fails with "Ação indisponível".
                runCatching {
                    // Each branch returns the prepared AdminMutation. "account" and
                    // "account-cancel" both act on the premium module with the enable flag true
                    // only for "account"; receipt-edit passes the entry's id, while receipt-new
                    // passes null.
                    when (kind) {
                        "create" -> api.createUser(email.value, password.value, name.value, phone.value, model.value, year.value, fuel.value, reason.value)
                        "delete-user" -> api.deleteUser(userId, reason.value, confirmation.value)
                        "account", "account-cancel" -> api.module(uid.value, "premium", kind == "account", days.value, reason.value)
                        "receipt-new" -> api.saveReceipt(null, uid.value, amount.value, reference.value, plan.value, reason.value)
                        "receipt-edit" -> api.saveReceipt(entry.admText("id"), uid.value, amount.value, reference.value, plan.value, reason.value)
                        else -> throw IllegalArgumentException("Ação indisponível.")
                    }
                }.onSuccess(onPrepared).onFailure { error.value = it.message ?: "Não foi possível preparar a operação." }
            }) { Text("Revisar e confirmar") }
        },
        dismissButton = { DriveMaxOutlinedButton(onCancel) { Text("Cancelar") } },
        title = { Text(title) },
        text = { content.Content() },
    )
}

/**
 * The changes made on one open profile or receipt: edit the user, block or unblock, enable or
 * revoke a module, void a manual receipt. Like AdminWorkspaceForm it only prepares the mutation.
 */
@Composable
private fun AdminEditDialog(
    kind: String,
    entry: JSONObject,
    api: AdminRepository,
    userId: String,
    onCancel: () -> Unit,
    onPrepared: (AdminMutation) -> Unit,
) {
    // Fields are pre-filled from the entry, and missing keys give empty text through admText.
    var name by remember { mutableStateOf(entry.admText("full_name")) }
    var phone by remember { mutableStateOf(entry.admText("whatsapp")) }
    var model by remember { mutableStateOf(entry.admText("vehicle_model")) }
    var year by remember { mutableStateOf(entry.admText("vehicle_year")) }
    // A stored fuel that is not a key of AdminRules.fuels falls back to "flex".
    var fuel by remember { mutableStateOf(entry.admText("fuel").takeIf { it in AdminRules.fuels } ?: "flex") }
    // The module picker starts at premium and the days at 30.
    var module by remember { mutableStateOf("premium") }
    var days by remember { mutableStateOf("30") }
    var reason by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // A blocked user is offered the unblock; everyone else the block.
    val blocked = entry.optBoolean("blocked")
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            DriveMaxButton({
                error = ""
                runCatching {
                    when (kind) {
                        "edit" -> api.update(userId, name, phone, model, year, fuel, reason)
                        "block" -> api.block(userId, !blocked, reason)
                        "module-enable", "module-revoke" -> api.module(userId, module, kind == "module-enable", days, reason)
                        else -> api.voidReceipt(entry.admText("id"), reason)
                    }
                }.onSuccess(onPrepared).onFailure { error = it.message ?: "Não foi possível preparar a operação." }
            }) { Text("Revisar e confirmar") }
        },
        dismissButton = { DriveMaxOutlinedButton(onCancel) { Text("Cancelar") } },
        title = {
            Text(when (kind) {
                "edit" -> "Alterar cadastro"
                "block" -> if (blocked) "Reativar acesso" else "Bloquear acesso"
                "module-enable" -> "Liberar módulo"
                "module-revoke" -> "Revogar módulo"
                else -> "Estornar registro"
            })
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (kind == "edit") {
                    // Each field drops any input that would exceed its cap: 120 for the name, 14
                    // for the phone, 100 for the model and 4 for the year.
                    AutoCompleteField("Nome", name, Modifier.fillMaxWidth()) { if (it.length <= 120) name = it }
                    AutoCompleteField("Telefone (+55 e DDD)", phone, Modifier.fillMaxWidth()) { if (it.length <= 14) phone = it }
                    AutoCompleteField("Modelo do carro", model, Modifier.fillMaxWidth()) { if (it.length <= 100) model = it }
                    AutoCompleteField("Ano", year, Modifier.fillMaxWidth()) { if (it.length <= 4) year = it }
                    AutoCompleteDropdown("Combustível", AdminRules.fuels.map { Triple(it.key, it.value, "") }, fuel, { fuel = it })
                }
                // Both module kinds show the module picker and the days field; days is capped at
                // three characters.
                if (kind.startsWith("module")) {
                    AutoCompleteDropdown("Módulo", AdminRules.modules.map { Triple(it.key, it.value, "") }, module, { module = it })
                    AutoCompleteField("Dias (1 a 365)", days, Modifier.fillMaxWidth()) { if (it.length <= 3) days = it }
                }
                // The reason field appears for every kind and is capped at 300 characters.
                AutoCompleteField("Motivo obrigatório", reason, Modifier.fillMaxWidth()) { if (it.length <= 300) reason = it }
                // Shows the message of the exception raised while the mutation was being prepared.
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
    )
}
// endregion
