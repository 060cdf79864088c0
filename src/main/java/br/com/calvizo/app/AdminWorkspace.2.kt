package br.com.calvizo.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AdminWorkspace(
    repository: AuthRepository,
    commercialSession: AdminCommercialSessionMemory,
    revision: Int,
    firstName: String,
    onState: (AuthView) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember(repository) { AdminRepository(repository) }
    var authorized by remember { mutableStateOf(false) }
    /**
     * The starting value is the durable stored revision. It is compared with revision when a user
     * detail answer arrives.
     */
    var checkedRevision by remember { mutableIntStateOf(AuthDurableLocalState.authorizationRevision(context)) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var successMessage by remember { mutableStateOf("") }
    var section by remember { mutableStateOf("home") }
    var menuExpanded by remember { mutableStateOf(false) }
    var statusFilter by remember { mutableStateOf("Todas as situações") }
    var statusMenu by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var appliedQuery by remember { mutableStateOf("") }
    var offset by remember { mutableIntStateOf(0) }
    var year by remember { mutableStateOf(Calendar.getInstance().get(Calendar.YEAR).toString()) }
    var first by remember { mutableIntStateOf(0) }
    var last by remember { mutableIntStateOf(0) }
    var appliedYear by remember { mutableIntStateOf(Calendar.getInstance().get(Calendar.YEAR)) }
    var appliedFirst by remember { mutableIntStateOf(0) }
    var appliedLast by remember { mutableIntStateOf(0) }
    var page by remember { mutableStateOf<JSONObject?>(null) }
    var report by remember { mutableStateOf<JSONObject?>(null) }
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    var selectedId by remember { mutableStateOf("") }
    var detailTab by remember { mutableStateOf("summary") }
    var refresh by remember { mutableIntStateOf(0) }
    var form by remember { mutableStateOf("") }
    var entry by remember { mutableStateOf<JSONObject?>(null) }
    var screenResumed by remember { mutableStateOf(false) }

    // Tracks whether the hosting screen is currently resumed.
    val lifecycle = (context as? LifecycleOwner)?.lifecycle
    /**
     * Without a LifecycleOwner context, no observer is added and screenResumed stays false. Events
     * other than resume and pause leave it unchanged.
     */
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                screenResumed = true
            }
            if (event == Lifecycle.Event.ON_PAUSE) {
                screenResumed = false
            }
        }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }

    /**
     * Non-null while a reconciliation waits. The detail screen only learns whether one exists.
     */
    var pending by remember { mutableStateOf<AdminMutation?>(null) }
    var reconciliation by remember { mutableStateOf<JSONObject?>(null) }
    var reconciliationOwner by remember { mutableStateOf("") }
    var adminOwner by remember { mutableStateOf("") }
    var requesterUuid by remember { mutableStateOf("") }

    /**
     * rememberUpdatedState lets the back handlers always read the current form, detail and
     * section. The order matters: an open form closes first, then the detail, then a non-home
     * section. The value is true when the press was consumed.
     */
    val handleBack by
        rememberUpdatedState {
            when {
                form.isNotEmpty() -> {
                    // While busy, the form stays open but the press is still consumed.
                    if (!busy) {
                        form = ""
                        entry = null
                    }
                    true
                }
                selectedId.isNotEmpty() -> {
                    // Back from the reconciliation tab returns to governance instead of leaving
                    // the detail.
                    if (detailTab == "reconciliation") detailTab = "governance" else selectedId = ""
                    true
                }
                section != "home" -> {
                    section = "home"
                    menuExpanded = false
                    query = ""
                    offset = 0
                    true
                }
                else -> false
            }
        }

    /**
     * AuthFailure supplies its own safe text. Among other exceptions, only an
     * IllegalArgumentException (such as a failed require) shows its message. Everything else gets
     * the generic connection text.
     */
    fun failure(error: Exception) {
        val failure = error as? AuthFailure
        message = failure?.safeMessage
            ?: error.message?.takeIf { error is IllegalArgumentException }
            ?: "Não foi possível concluir. Confira sua conexão."
        // An unauthorized or forbidden answer ends the admin session.
        if (error is AuthFailure && error.status in setOf(401, 403)) {
            // Clears every piece of loaded admin data before handing control back with a fresh
            // AuthView, so nothing from the old session stays on screen.
            commercialSession.invalidate()
            authorized = false
            page = null
            report = null
            selected = null
            selectedId = ""
            pending = null
            reconciliation = null
            form = ""
            onState(AuthView())
        }
    }

    /**
     * The busy guard stops a second print from starting while one runs. The finally block always
     * releases busy, including on failure.
     */
    fun printChecked(title: String, lines: List<String>) {
        if (busy) {
            return
        }
        busy = true
        scope.launch {
            try {
                message = ""
                val principalUuid = commercialSession.adminUuid().orEmpty()
                // Admin access and a non-empty principal are both required. The require message
                // reaches the user through failure().
                require(authorized && principalUuid.isNotEmpty()) { "Entre novamente." }
                AdminPrinting.writeChecked(
                    principalUuid = principalUuid,
                    context = context,
                    uuid = principalUuid,
                    title = title,
                    lines = lines,
                ) { JSONObject(repository.privateMvp("getData", it)) }
            } catch (error: Exception) {
                failure(error)
            } finally {
                busy = false
            }
        }
    }

    /**
     * The call is ignored while busy or for an id AdminRules rejects. The tab is applied only
     * after the user has loaded.
     */
    fun openUser(id: String, tab: String = "summary") {
        if (!busy && AdminRules.validId(id)) {
            // Captured before launch and compared with checkedRevision after the load. An access
            // change sets checkedRevision to -1 meanwhile, so a late answer is dropped instead of
            // opening a user.
            val requestRevision = revision
            busy = true
            message = ""
            scope.launch {
                try {
                    val principalUuid = commercialSession.adminUuid().orEmpty()
                    require(authorized && principalUuid.isNotEmpty()) { "Entre novamente." }
                    val value = api.loadUser(principalUuid, id)
                    // Drop the answer when access was re-checked for another revision meanwhile.
                    if (requestRevision != checkedRevision || !authorized) {
                        return@launch
                    }
                    selectedId = id
                    selected = value
                    detailTab = tab
                } catch (error: Exception) {
                    failure(error)
                } finally {
                    busy = false
                }
            }
        }
    }

    /**
     * Ignored while busy. Paging, search, filter and selection reset so the new section starts
     * from its first page with no stale data.
     */
    fun changeSection(value: String) {
        if (!busy) {
            section = value
            offset = 0
            selected = null
            selectedId = ""
            page = null
            report = null
            appliedQuery = ""
            query = ""
            statusFilter = "Todas as situações"
            menuExpanded = false
        }
    }

    /**
     * Ignored while busy, so no form opens during a running request.
     */
    fun showForm(kind: String, data: JSONObject = JSONObject()) {
        if (!busy) {
            entry = data
            form = kind
        }
    }

    // Any change of the effective access drops the admin session until it is checked again.
    DisposableEffect(context, commercialSession) {
        // Runs on every effective-access change. It clears the session and all loaded admin data,
        // and the workspace shows the message panel until access is granted again.
        val remove = EffectiveAccessRuntime.observe(context) {
            commercialSession.invalidate()
            requesterUuid = ""
            authorized = false
            // -1 forces every openUser answer still in flight to fail the revision check.
            checkedRevision = -1
            page = null
            report = null
            selected = null
            selectedId = ""
            pending = null
            reconciliation = null
            form = ""
        }
        onDispose { remove() }
    }

    /**
     * Disabled while busy or unauthorized, so system back then behaves as if this screen had no
     * handler.
     */
    BackHandler(enabled = authorized && !busy) { handleBack() }

    if (selectedId.isNotEmpty()) {
        AnimatedContent(
            targetState = section == "requests" ||
                AdminRules.validId(selected?.string("applicationId").orEmpty()),
            label = "admin-detail",
        ) { showApplication ->
            if (showApplication) {
            AdminApplicationDetailScreen(
                application = selected ?: JSONObject(),
                busy = busy,
                status = message,
                success = successMessage,
                verified = true,
                readOnly = requesterUuid.isBlank(),
                onBack = {
                    if (detailTab == "reconciliation") detailTab = "governance" else {
                        selectedId = ""
                        pending = null
                        reconciliation = null
                        reconciliationOwner = ""
                        refresh += 1
                    }
                },
                onRefresh = { refresh += 1 },
                onDecision = { next ->
                    if (next != JSONObject()) selected = next
                },
            )
            } else {
            AdminUserDetailScreen(
                user = selected ?: JSONObject(),
                tab = detailTab,
                busy = busy,
                status = message,
                success = successMessage,
                verified = true,
                readOnly = requesterUuid.isBlank(),
                reconciliation = reconciliation,
                pending = pending != null,
                reconciliationOwner = reconciliationOwner,
                adminUuid = commercialSession.adminUuid() ?: repository.uuid(),
                onBack = {
                    if (detailTab == "reconciliation") detailTab = "governance" else {
                        selectedId = ""
                        pending = null
                        reconciliation = null
                        form = ""
                    }
                },
                onTab = { next ->
                    if (detailTab == "reconciliation" && next != "reconciliation") {
                        detailTab = "governance"
                    } else {
                        detailTab = next
                    }
                },
                onRefresh = {
                    if (!busy) {
                        refresh += 1
                    }
                },
                onAction = { kind, data ->
                    showForm(kind, data)
                },
                onPrint = { title, lines ->
                    printChecked(title, lines)
                },
                onReconcile = { item ->
                    if (!busy) {
                        val auditableItem = AdminRules.stampAuditableValue(item)
                        val principalUuid = auditableItem["principalUuid"] as? String
                        // A new item owner is adopted only while no mutation is pending, so a
                        // queued reconciliation keeps the owner it was reserved for.
                        if (pending == null) {
                            val itemOwner = principalUuid.orEmpty()
                            if (itemOwner.isNotEmpty() && itemOwner !== reconciliationOwner) {
                                reconciliationOwner = itemOwner
                            }
                        }
                        // With no owner from the item or from earlier state, the repository's own
                        // uuid stands in.
                        if (reconciliationOwner.isBlank()) {
                            reconciliationOwner = repository.uuid()
                        }
                        // The reservation comes from the pending mutation's principalUuid, or from
                        // reservedPrincipalUuid when that one is empty. With nothing pending, the
                        // result is empty and any owner matches.
                        val reservedOwner = pending?.value?.run { getString("principalUuid").orEmpty().ifEmpty {
                            if (has("reservedPrincipalUuid") && !isNull("reservedPrincipalUuid")) getString("reservedPrincipalUuid") else ({ null }())
                        } }.orEmpty()
                        // A mismatch happens only when a reservation exists and differs from the
                        // value derived from the item's principal, the current owner and the
                        // item's audit key. In that case the reserved principal becomes the owner.
                        val ownerMatches = reservedOwner.isEmpty() || reservedOwner == dev.drivemax.app.auth.AuthDeviceProfile.uuidVersion7(principalUuid.orEmpty(), reconciliationOwner, auditableItem.getString("auditKey")).lowercase(Locale.ROOT)
                        if (!ownerMatches) {
                            reconciliationOwner = reservedOwner
                        }
                        // Queuing the mutation and switching to the reconciliation tab happen
                        // together. Any open form is closed so it cannot run against the new item.
                        pending = AdminMutation("user", auditableItem)
                        reconciliation = auditableItem
                        detailTab = "reconciliation"
                        form = ""
                    }
                },
            )
            }
        }
        // This handler is composed after the one below, so it takes precedence while a detail is
        // shown. It needs only !busy, not authorized.
        BackHandler(!busy) { handleBack() }
        // While a detail is open, the list, sections and bottom bar are not composed.
        return
    }

    /**
     * Layouts switch to their wide form above 720 dp of screen width.
     */
    val wide = LocalConfiguration.current.screenWidthDp > 720

    AnimatedContent(
        targetState = authorized,
        label = "admin-state",
    ) { allowed ->
        if (!allowed) {
        AdminMessagePanel(
            if (requesterUuid.isBlank() && AdminRules.validUuid(commercialSession.adminUuid())) "Área admin" else "Sessão expirada",
            message.ifBlank {
                "Entre novamente para acessar o painel administrativo."
            },
            "Tentar novamente", busy,
        ) { refresh += 1 }
        } else
        Column(Modifier.fillMaxSize()) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(top = 16.dp, bottom = 96.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // The retry action is offered only for the expired-session message. "ok" dismisses
                // the message, and any other action reloads unless a request is running.
                if (message.isNotBlank()) Message(message, onAction = failure@{ value ->
                    if (value == "ok") {
                        message = ""
                    } else if (!busy) {
                        refresh += 1
                    }}, action = message == "Sessão expirada")
                if (successMessage.isNotBlank())
                    SuccessMessage(successMessage) {
                        successMessage = ""
                    }
                when (section) {
                    "home" ->
                        AdminHome(firstName, adminFirstName(firstName, selectedId), page, report, busy, { value -> section = value }) { openedId, openedSection ->
                            section = "home"
                            openUser(openedId, openedSection)
                        }
                    "requests" -> AdminRequests(busy, appliedQuery, page, query, { changeValue -> query = changeValue }, statusFilter, statusMenu, { changeValue -> statusFilter = changeValue }, { changeValue -> statusMenu = changeValue }, { byId: String -> openUser(byId) })
                    "users" -> AdminUsers(
                        busy,
                        appliedQuery,
                        page,
                        query,
                        { changeValue -> query = changeValue },
                        { byId: String ->
                            openUser(byId)
                        },
                        {
                            scope.launch {
                                try {
                                    val value = api.load(0)
                                    page = value
                                } catch (error: Exception) {
                                    failure(error)
                                }
                            }
                        },
                        { direction ->
                            scope.launch {
                                try {
                                    // direction is multiplied by PAGE_SIZE, so -1 steps one page
                                    // back and 1 one page forward. The offset is committed only
                                    // after the load succeeds, so a failed page keeps the old
                                    // offset.
                                    val nextOffset = offset + direction * AdminRules.PAGE_SIZE
                                    val value = api.load(nextOffset)
                                    offset = nextOffset
                                    page = value
                                } catch (error: Exception) {
                                    failure(error)
                                }
                            }
                        },
                    )
                    "expenses" -> AdminExpenses(
                        scope = scope,
                        api = api,
                        busy = busy,
                        message = message,
                        question = appliedQuery,
                        page = page,
                        offset = offset,
                        wide = wide,
                        onBusy = { busy = it },
                        onMessage = { message = it },
                        onPage = { page = it },
                        onReminder = { showForm("reminder") },
                        onPrint = { title, lines -> printChecked(title, lines) },
                        onError = ::failure,
                    )
                    "operation" -> AdminOperation(
                        scope = scope,
                        api = api,
                        busy = busy,
                        message = message,
                        selectedId = selectedId,
                        wide = wide,
                        onBusy = { busy = it },
                        onMessage = { message = it },
                        onSuccess = { successMessage = it },
                        onSection = { changeValue -> section = changeValue },
                        onOpenUser = { byId: String ->
                            openUser(byId)
                        },
                        onOpenRequest = { byId: String ->
                            openUser(byId)
                        },
                        onPrint = { title, lines -> printChecked(title, lines) },
                        onError = ::failure,
                    )
                    "governance" -> AdminGovernance(
                        scope = scope,
                        api = api,
                        authRepository = repository,
                        commercialSession = commercialSession,
                        context = context,
                        busy = busy,
                        message = message,
                        wide = wide,
                        offset = offset,
                        refresh = refresh,
                        reconciliationOwner = reconciliationOwner,
                        onBusy = { busy = it },
                        onMessage = { message = it },
                        onPage = { page = it },
                        onSelected = { selected = it },
                        onDetailTab = { detailTab = it },
                        onForm = { nextForm, nextEntry ->
                            form = nextForm
                            entry = nextEntry
                        },
                        onOffset = { offset = it },
                        onOpenUser = { byId: String ->
                            openUser(byId)
                        },
                        onPrint = { title, lines -> printChecked(title, lines) },
                        onError = ::failure,
                    )
                    "accounts" -> AdminAccounts(
                        scope = scope,
                        api = api,
                        busy = busy,
                        message = message,
                        container = wide,
                        onBusy = { busy = it },
                        onMessage = { message = it },
                        onOpenUser = { byId: String ->
                            openUser(byId)
                        },
                        onPrint = { title, lines -> printChecked(title, lines) },
                        onError = ::failure,
                    )
                    else -> {}
                }
                if (busy) CircularProgressIndicator(Modifier.size(40.dp).align(Alignment.CenterHorizontally))
            }
            // "More" is highlighted for operation, accounts and expenses, or while its menu is
            // open. Tapping it toggles the menu instead of changing the section.
            Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).navigationBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf("home" to "Início" to Icons.Outlined.Menu, "requests" to "Solicitações" to Icons.Outlined.Search, "users" to "Usuários" to Icons.Outlined.Person, "governance" to "Governança" to Icons.Outlined.CheckCircle, "More" to "Mais" to Icons.Outlined.Add).forEach { item -> val selected = if (item.first.first == "More") section == "operation" || section == "accounts" || section == "expenses" || menuExpanded else item.first.first == section; Column(Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent).clickable { if (item.first.first == "More") {
                menuExpanded = !menuExpanded
            } else {
                changeSection(item.first.first)
            } }.padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) { Icon(item.second, null, Modifier.size(20.dp)); Text(item.first.second, style = MaterialTheme.typography.labelSmall, maxLines = 1) } } }
        }
    }
}

/**
 * Falls back to "Admin" when AdminRules finds no owner name.
 */
private fun adminFirstName(
    firstName: String,
    selectedId: String,
): String = AdminRules.ownerFirstName(firstName, selectedId) ?: "Admin"
