/*
 * Renders the app's page body as a Compose function and keeps the captured state in step with it.
 * Each frame first resolves the requested route through the visibility and registration-acceptance
 * rules. Effects then sync navigation, admin restriction and the financial period with that route.
 * Reader consent, setup-help and diagnostic dialogs are drawn above everything. The summary and
 * private-trip routes draw their own chrome and return early; every other route goes through one
 * scrolling column and a `when` over the page key. The companion helpers bump the history reload
 * revision, re-read the decision JSON from preferences, then set a notice and navigate, which
 * makes the remembered history snapshots reload.
 */
package br.com.calvizo.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

// Holds the captured state the page content is built from, and a set of
// helpers that update that state for history, decisions, financial filters and reader consent.
internal class DriveMaxAppPageContent(
    private val summaryOwnChrome: Boolean,
    private val pageDelegate: NativeNavigationState,
    private val privateTripOwnChrome: Boolean,
    private val effectivePalette: String,
    private val pageBackground: Color,
    private val pageScrollState: ScrollState,
    private val access: AccessPolicy,
    private val aluminiumEnabled: Boolean,
    private val themeChoiceDelegate: MutableState<String>,
    private val authRepository: AuthRepository,
    private val startControlStateDelegate: State<StartControlState>,
    private val history: SnapshotStateList<TripResult>,
    private val pending: SnapshotStateList<AcceptedRide>,
    private val prefs: SharedPreferences,
    private val decisionJsonDelegate: MutableState<String>,
    private val financialRowsPartialDelegate: MutableState<Boolean>,
    private val historyReloadRevisionDelegate: MutableIntState,
    private val noticeDelegate: MutableState<String>,
    private val privateTripPresentation: SaveableStateHolder,
    private val savedDriverCost: Double?,
    private val privateAgendaIdDelegate: MutableState<String?>,
    private val privateAgendaReceiptDelegate: MutableState<Boolean>,
    private val costRevisionDelegate: MutableIntState,
    private val minKmDelegate: MutableState<String>,
    private val minHourDelegate: MutableState<String>,
    private val registrationLegalPendingDelegate: MutableState<Boolean>,
    private val backRegistry: NativeBackRegistry,
    private val activity: MainActivity,
    private val navigation: NativeNavigationState,
    private val registrationWelcomeDelegate: MutableState<Boolean>,
    private val workdayStore: WorkdayStore,
    private val finishAfterWorkdayDelegate: MutableState<Boolean>,
    private val workdayDialogDelegate: MutableState<String?>,
    private val platformChoicePendingDelegate: MutableState<Boolean>,
    private val workdayReturnToTransportDelegate: MutableState<Boolean>,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val manualOfferDelegate: MutableState<DecisionHistoryEntry?>,
    private val decisionChoiceDelegate: MutableState<String?>,
    private val financialPeriodKindDelegate: MutableState<String>,
    private val financialPeriodAnchorDelegate: MutableState<String>,
    private val financialFilterKeyDelegate: MutableState<String?>,
    private val selectedSubscriptionMonthsDelegate: MutableIntState,
    private val adminAllowed: Boolean,
    private val authViewDelegate: MutableState<AuthView?>,
    private val adminAuthorizationCheckingDelegate: MutableState<Boolean>,
    private val registrationIncompleteDelegate: MutableState<Boolean>,
    private val adminContentReadyDelegate: MutableState<Boolean>,
    private val manualPendingDelegate: MutableState<AcceptedRide?>,
    private val manualSeedDelegate: MutableState<TripResult?>,
    private val capturedBatchDelegate: MutableState<List<DecisionHistoryEntry>?>,
    private val costKmDelegate: MutableState<String>,
    private val readerDiagnosticDelegate: MutableState<String?>,
    private val appearanceAllowed: Boolean,
    private val shortcutSectionRequestR361Delegate: MutableState<PageShortcutSectionRequestR361?>,
    private val showWelcomeDelegate: MutableState<Boolean>,
    private val languageChoiceDelegate: MutableState<String>,
    private val autoConsentDelegate: MutableState<Boolean>,
    private val readerSetupHelpDelegate: MutableState<Boolean>,
    private val overlaySetupHelpDelegate: MutableState<Boolean>,
    private val result: TripResult,
    private val offerSourceDelegate: MutableState<String?>,
    private val isDemoSampleDelegate: MutableState<Boolean?>,
    private val targetDelegate: MutableState<String>,
    private val fareDelegate: MutableState<String>,
    private val pickupKmDelegate: MutableState<String>,
    private val rideKmDelegate: MutableState<String>,
    private val pickupMinDelegate: MutableState<String>,
    private val rideMinDelegate: MutableState<String>,
    private val financialVisitOpenDelegate: MutableState<Boolean?>,
    private val accessRevisionDelegate: MutableIntState,
    private val copilotAllowed: Boolean,
    private val carVoiceOnDelegate: MutableState<Boolean>,
    private val carVoiceStyleDelegate: MutableState<String>,
    private val permissionRevisionDelegate: MutableIntState,
    private val tripSessionDelegate: MutableState<PrivateTripSession?>,
    private val tripSessionRetryDelegate: MutableIntState,
    private val registrationRevisionDelegate: MutableIntState,
    private val adminValidationUnavailableDelegate: MutableState<Boolean>,
    private val adminAuthorizationRetryDelegate: MutableIntState,
    private val customAccess: AccessCustomization,
    private val overlayModeDelegate: MutableState<String>,
    private val overlayPositionDelegate: MutableState<String>,
    private val holdSecondsDelegate: MutableIntState,
    private val readerStatusDelegate: MutableState<String>,
    private val greenJingleDelegate: MutableState<Boolean>,
    private val jingleVolumeDelegate: MutableIntState,
    private val redJingleDelegate: MutableState<Boolean>,
    private val modelChoiceDelegate: MutableState<String>,
    private val paletteChoiceDelegate: MutableState<String>,
    private val flashGreenDelegate: MutableState<Boolean>,
    private val flashYellowDelegate: MutableState<Boolean>,
    private val flashRedDelegate: MutableState<Boolean>,
    private val presentationModeDelegate: MutableState<String>,
    private val showReasonDelegate: MutableState<Boolean>,
    private val summaryMetrics: SnapshotStateList<String>,
    private val metrics: SnapshotStateList<String>,
) : @Composable (PaddingValues) -> Unit {

    /** The page router: each route shows its screen, after the redirects the navigation rules apply. */
    @Composable
    override fun invoke(padding: PaddingValues) {
        // A nullable user id. It keys every per-owner load below, and only a null value lets the
        // welcome card appear on the home route.
        val owner = access.userId
        // The route the navigation state currently asks for. It may differ from the route that is
        // actually drawn.
        val requested = pageDelegate.current
        // The requested route first passes through the visibility rule, then through the
        // registration rule with the pending-legal flag. While that flag is true, the registration
        // rule can send the user to another route. The result is what this frame renders.
        val page = RegistrationAcceptanceRules.destination(
            owner, registrationLegalPendingDelegate.value, UserPageVisibilityR361.destination(requested)
        )
        // When a rule redirected the route, this writes the resolved route back into navigation.
        // The stored route then matches what is on screen, and the effect stops firing once the
        // two are equal.
        LaunchedEffect(page) { if (page != requested) pageDelegate.navigate(page) }
        // This re-runs whenever the owner, the admin flag or the authorization-checking flag
        // changes. Navigation can then leave or block administrative routes as soon as any of them
        // changes.
        LaunchedEffect(owner, adminAllowed, adminAuthorizationCheckingDelegate.value) {
            navigation.restrictAdministrative(owner, adminAllowed, adminAuthorizationCheckingDelegate.value)
        }
        // This runs on every route change. It lets FinancialReportVisitState decide the period
        // kind, anchor and open flag from the previous values, the route prefix before ':' and
        // today's date.
        LaunchedEffect(page) {
            // A blank stored anchor is passed as null, and a null open flag counts as closed.
            val visit = FinancialReportVisitState(
                financialPeriodKindDelegate.value, financialPeriodAnchorDelegate.value.ifBlank { null },
                financialVisitOpenDelegate.value == true,
            ).onPage(page.substringBefore(':'), LocalDate.now())
            // The kind chosen by the visit state is stored back as its string form. The history
            // screen later parses it with valueOf.
            financialPeriodKindDelegate.value = visit.kind
            financialPeriodAnchorDelegate.value = page.substringAfter("historico:", visit.anchor.orEmpty())
            // The open flag is stored as a non-null Boolean from here on.
            financialVisitOpenDelegate.value = visit.open
        }
        // A notice shows for a few seconds.
        LaunchedEffect(noticeDelegate.value) { if (noticeDelegate.value.isNotBlank()) { delay(6_000); noticeDelegate.value = "" } }
        // A plain navigation callback that is handed to every screen below.
        val navigate: (String) -> Unit = { pageDelegate.navigate(it) }
        // English text is chosen only when the stored choice is exactly "en". Any other value
        // shows Portuguese labels.
        val english = languageChoiceDelegate.value == "en"
        // Re-reads the decision history for this owner. A null owner is passed as "".
        val reload = { reloadDecisions(prefs, owner ?: "", historyReloadRevisionDelegate, decisionJsonDelegate) }
        // A single start/stop entry point. When reading is already requested, it only opens the
        // "stop" workday dialog. Otherwise it runs the full start sequence with all the shared
        // states it may need to update.
        val startSignal = {
            if (startControlStateDelegate.value.requested) workdayDialogDelegate.value = "stop"
            else startAutomaticReading(
                prefs, activity, workdayStore, notificationPermission, pageDelegate, noticeDelegate,
                platformChoicePendingDelegate, languageChoiceDelegate, autoConsentDelegate, overlaySetupHelpDelegate,
                readerSetupHelpDelegate, workdayDialogDelegate, finishAfterWorkdayDelegate,
                workdayReturnToTransportDelegate, true,
            )
        }
        // Ending the workday here only sets the dialog key to "close". No other state changes at
        // this point.
        val endWorkday = { workdayDialogDelegate.value = "close" }
        // The consent dialog. Agreeing first hides the dialog, then stores both consent keys, then
        // calls startSignal again. Because checkReaderConsent requires exactly these two keys,
        // later setup requests skip this dialog.
        if (autoConsentDelegate.value) AlertDialog(
            onDismissRequest = { autoConsentDelegate.value = false },
            confirmButton = {
                TextButton(onClick = {
                    autoConsentDelegate.value = false
                    prefs.edit().putBoolean("auto_read_consent", true).putBoolean("auto_ocr_consent", true).apply()
                    startSignal()
                }) { Text("Concordo · abrir autorização") }
            },
            dismissButton = { TextButton(onClick = { autoConsentDelegate.value = false }) { Text("Agora não") } },
            title = { Text("Autorizar leitura automática") },
            text = { Text(READING_CONSENT, Modifier.verticalScroll(rememberScrollState())) },
        )
        // Setup help for the screen reader. Its message is built from the SDK level, whether the
        // authorization is enabled and whether the reader runtime is bound. Opening accessibility
        // settings is wrapped in runCatching, so a device without a handler for that intent does
        // not crash.
        if (readerSetupHelpDelegate.value) AlertDialog(
            onDismissRequest = { readerSetupHelpDelegate.value = false },
            confirmButton = {
                TextButton(onClick = {
                    readerSetupHelpDelegate.value = false
                    runCatching { activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
                }) { Text("Ativar leitura de tela") }
            },
            dismissButton = { TextButton(onClick = { readerSetupHelpDelegate.value = false }) { Text("Agora não") } },
            title = { Text("Diagnóstico da leitura") },
            text = { Text(ReaderSetupHelp.message(Build.VERSION.SDK_INT, ReaderAuthorization.isEnabled(activity), ReaderRuntime.bound)) },
        )
        // The diagnostic dialog is visible exactly while a report string is stored. Every close
        // path sets the report back to null.
        readerDiagnosticDelegate.value?.let { report ->
            AlertDialog(
                onDismissRequest = { readerDiagnosticDelegate.value = null },
                confirmButton = { TextButton(onClick = { readerDiagnosticDelegate.value = null }) { Text("Fechar") } },
                // The help's "Copiar ou Compartilhar diagnóstico".
                dismissButton = {
                    Row {
                        // getSystemService may return null. In that case the safe call skips the
                        // copy without any message.
                        TextButton(onClick = {
                            activity.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Diagnóstico DriveMax", report))
                        }) { Text("Copiar diagnóstico") }
                        // Sharing is delegated to ReaderDiagnostics with the same report text.
                        TextButton(onClick = { ReaderDiagnostics.share(activity, report) }) { Text("Compartilhar diagnóstico") }
                    }
                },
                title = { Text("Diagnóstico da leitura") },
                text = { Text(report, Modifier.verticalScroll(rememberScrollState())) },
            )
        }
        // The summary draws its own header and footer. Its keys map to routes: "home" to inicio,
        // "wallet" to historico and "user" to conta_menu. Any other key falls back to resumo.
        if (summaryOwnChrome) {
            // The summary draws its own header and footer; its keys map back to the routes.
            SummaryFrameR350(
                dark = themeChoiceDelegate.value == "dark",
                onNotifications = { navigate("inicio") },
                onSettings = { navigate("configuracoes") },
                onNavigate = { key -> navigate(when (key) { "home" -> "inicio"; "wallet" -> "historico"; "user" -> "conta_menu"; else -> "resumo" }) },
                modifier = Modifier.padding(padding),
            ) {
                // The snapshot is re-read when the owner changes, when the decision JSON string
                // changes or when the reload revision changes. A bumped revision alone is enough
                // to force a fresh load.
                val snapshot = remember(owner, decisionJsonDelegate.value, historyReloadRevisionDelegate.intValue) { DecisionHistoryStore.load(prefs, owner) }
                // The financial scope does not depend on the decision JSON, so only the owner and
                // the revision key its reload.
                val scope = remember(owner, historyReloadRevisionDelegate.intValue) { FinancialHistoryScopeStore.load(prefs, owner) }
                // Both partial flags are passed on: the captured row flag and the one reported by
                // the loaded snapshot.
                DriverSummaryHostR344(owner, snapshot.rows, history, pending, scope, financialRowsPartialDelegate.value,
                    snapshot.partial, historyReloadRevisionDelegate.intValue)
            }
            // Returning here skips the shortcuts and the general column, so the summary never
            // shows route shortcuts.
            return
        }
        // The private trip route draws its own header and footer, with a weighted middle area that
        // scrolls.
        if (privateTripOwnChrome) {
            // The private trip draws its own header and footer around the workspace.
            val dark = themeChoiceDelegate.value == "dark"
            // The session is verified on each visit and on retry; the workspace opens only when the gate says READY.
            LaunchedEffect(owner, tripSessionRetryDelegate.intValue) { checkPrivateTripSession(authRepository, owner, tripSessionDelegate) }
            // Until the session check writes a value, a null session is treated as CHECKING. A
            // blocked policy is passed in as well.
            val tripAccess = PrivateTripAccessRules.resolve(tripSessionDelegate.value ?: PrivateTripSession.CHECKING, owner, access.blocked)
            // The column fills the page. The header and footer stay fixed while only the weighted
            // middle column scrolls.
            Column(Modifier.fillMaxSize().background(pageBackground).padding(padding)) {
                PrivateTripHeaderR354(dark, effectivePalette) {}
                Column(Modifier.weight(1f).verticalScroll(pageScrollState).padding(14.dp)) {
                    if (tripAccess != PrivateTripAccess.READY) {
                        // The retry increments the counter that keys the session-check effect
                        // above, so the session is verified again.
                        PrivateTripAccessLine(tripAccess, { navigate("conta") }) { tripSessionRetryDelegate.intValue += 1 }
                    } else privateTripPresentation.SaveableStateProvider(owner.orEmpty()) {
                        // onOpened clears the agenda id and receipt request, so a request from the
                        // home agenda opens only once. A presentation change scrolls the page back
                        // to the top.
                        PrivateTripWorkspaceR354(
                            owner.orEmpty(),
                            DriverCostSettings.criteria(prefs),
                            DriverCostBreakdownStore.costBasis(prefs, owner),
                            onOpenCriteria = { navigate("refined_criteria") },
                            openId = privateAgendaIdDelegate.value,
                            requestReceipt = privateAgendaReceiptDelegate.value,
                            onOpened = { privateAgendaIdDelegate.value = null; privateAgendaReceiptDelegate.value = false },
                            onHome = { navigate("inicio") },
                            onPresentationChanged = { pageScrollState.scrollTo(0) },
                        )
                    }
                }
                // The footer receives the same navigate callback as the rest of the page.
                PrivateTripFooterR354(dark, effectivePalette, english, navigate)
            }
            // Returning here keeps the general page column from drawing under the private
            // workspace.
            return
        }
        // The outer padding comes before the scroll and the 14 dp inner padding comes after it, so
        // the inner padding scrolls with the content.
        Column(
            Modifier.fillMaxSize().background(pageBackground).padding(padding).verticalScroll(pageScrollState).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The notice shown here is the one that the six-second effect above clears.
            if (noticeDelegate.value.isNotBlank()) Text(noticeDelegate.value, color = MaterialTheme.colorScheme.primary)
            // The shortcuts are always shown for the resolved route.
            PageRouteShortcutsR361(
                page = page,
                onNavigate = navigate,
                onSection = { title ->
                    shortcutSectionRequestR361Delegate.value =
                        PageShortcutSectionRequestR361(title, (shortcutSectionRequestR361Delegate.value?.sequence ?: 0) + 1)
                },
                onReaderSetup = { checkReaderConsent(prefs, autoConsentDelegate, readerSetupHelpDelegate) },
                onDiagnostic = { readerDiagnosticDelegate.value = ReaderDiagnostics.snapshot(activity) },
                onGps = { navigate("refined_navigation") },
            )
            // A route that matches none of these cases draws only the notice and the shortcuts.
            when {
                page == "inicio" -> {
                    // The welcome card needs the flag to be set and no owner. Continuing hides it
                    // for good through markWelcomeSeen.
                    if (showWelcomeDelegate.value && owner == null) WelcomeCard(
                        onSignup = { navigate("cadastro") },
                        onSettings = { navigate("permissoes_controles") },
                        onLogin = { navigate("conta") },
                        onContinue = { markWelcomeSeen(prefs, showWelcomeDelegate) },
                    )
                    // The home screen receives the same start and end callbacks as the refined
                    // workspace.
                    RefinedHome(navigate, startSignal, endWorkday, startControlStateDelegate.value.requested, prefs)
                    UserMessagesCard(authRepository, owner, safeToShow = true)
                    AppUpdateHomeCard(safeToShow = true)
                    // An agenda pick stores the trip id and the receipt request before navigating.
                    // The private trip workspace then reads them as openId and requestReceipt.
                    PrivateTripHomeAgenda(owner) { id, receipt ->
                        privateAgendaIdDelegate.value = id; privateAgendaReceiptDelegate.value = receipt; navigate("sua_viagem")
                    }
                }
                page == "historico" || page.startsWith("historico:") -> {
                    // These use the same keys as the summary's loads, so reloadDecisions refreshes
                    // both screens.
                    val snapshot = remember(owner, decisionJsonDelegate.value, historyReloadRevisionDelegate.intValue) { DecisionHistoryStore.load(prefs, owner) }
                    val scope = remember(owner, historyReloadRevisionDelegate.intValue) { FinancialHistoryScopeStore.load(prefs, owner) }
                    // Stored strings are parsed with fallbacks. An unknown kind becomes DAY, an
                    // unparsable anchor becomes today, and a null filter becomes "", which fails
                    // valueOf and gives ALL. Changes are stored back as enum names and ISO dates.
                    UnifiedWalletScreenR344(
                    owner, snapshot.rows, history, pending, scope, financialRowsPartialDelegate.value, snapshot.partial,
                    runCatching { FinancialPeriodKind.valueOf(financialPeriodKindDelegate.value) }.getOrDefault(FinancialPeriodKind.DAY),
                    runCatching { LocalDate.parse(financialPeriodAnchorDelegate.value) }.getOrDefault(LocalDate.now()),
                    { kind, anchor -> financialPeriodKindDelegate.value = kind.name; financialPeriodAnchorDelegate.value = anchor.toString() },
                    runCatching { FinancialReportFilter.valueOf(financialFilterKeyDelegate.value ?: "") }.getOrDefault(FinancialReportFilter.ALL),
                    { financialFilterKeyDelegate.value = it.name },
                    reload,
                    historyReloadRevisionDelegate.intValue,
                    )
                    // Opens the daily report. That report reads its day from the same period
                    // anchor.
                    TextButton(onClick = { navigate("diario") }) { Text("Abrir relatório diário") }
                    // Opens the decision list of accepted and declined offers.
                    TextButton(onClick = { navigate("decisoes") }) { Text("Consultar ofertas aceitas e recusadas") }
                }
                // The compact user menu gets the admin flag so it can show or hide admin entries.
                page == "conta_menu" -> CompactUserMenu(adminAllowed, navigate)
                page == "decisoes" -> DecisionHistoryPanel(
                    owner, decisionChoiceDelegate.value, onBack = { navigation.back() }, onChanged = reload,
                    onRegister = { manualOfferDelegate.value = it; navigate("lancamento") },
                    onRegisterBatch = { capturedBatchDelegate.value = it; navigate("captured_batch") },
                )
                // Without a stored batch, this route draws nothing.
                page == "captured_batch" -> capturedBatchDelegate.value?.let { batch ->
                    CapturedOfferAccountingBatchPanel(prefs, owner, batch) { added ->
                        recordSelection(prefs, access, historyReloadRevisionDelegate, decisionJsonDelegate, languageChoiceDelegate,
                            noticeDelegate, decisionChoiceDelegate, pageDelegate, added)
                    }
                }
                // A stored offer opens its accounting panel. Without one, the plain ride form
                // edits the five ride field states. Both paths finish in recordManualOffer, which
                // chooses its notice and destination by whether an offer is stored.
                page == "lancamento" -> manualOfferDelegate.value?.let { offer ->
                    CapturedOfferAccountingPanel(prefs, owner, offer) {
                        // The offer is still set when this runs, so recordManualOffer takes its
                        // accepted-offer branch.
                        recordManualOffer(prefs, access, historyReloadRevisionDelegate, decisionJsonDelegate, manualOfferDelegate,
                            noticeDelegate, decisionChoiceDelegate, pageDelegate)
                    }
                } ?: ManualRideForm(prefs, owner, result, listOf(fareDelegate, pickupKmDelegate, rideKmDelegate, pickupMinDelegate, rideMinDelegate)) {
                    // No offer is stored on this path, so recordManualOffer records a plain ride
                    // and goes to history.
                    recordManualOffer(prefs, access, historyReloadRevisionDelegate, decisionJsonDelegate, manualOfferDelegate,
                        noticeDelegate, decisionChoiceDelegate, pageDelegate)
                }
                // The daily report shows the wallet's anchor day, or today when the anchor does
                // not parse.
                page == "diario" -> {
                    // An unparsable anchor, including a blank one, falls back to today.
                    val day = runCatching { LocalDate.parse(financialPeriodAnchorDelegate.value) }.getOrDefault(LocalDate.now())
                    // Days are split in the device's time zone.
                    val zone = ZoneId.systemDefault()
                    // The scope reloads with the owner and the reload revision, the same keys the
                    // wallet uses.
                    val scope = remember(owner, historyReloadRevisionDelegate.intValue) { FinancialHistoryScopeStore.load(prefs, owner) }
                    // The report is built from the shared history and pending lists. A print
                    // failure only sets a notice.
                    DailyReportPanel(DailyReport.ofDay(history, pending, day, zone, scope), day, zone) { lines ->
                        runCatching { DecisionHistoryPrinting.print(activity, "Relatório diário", lines) }
                            .onFailure { noticeDelegate.value = "Impressão indisponível neste aparelho." }
                    }
                }
                // Every route with the "refined_" prefix goes to one workspace, which picks its
                // view from the full key. Applying a cost stores it as text, bumps the cost
                // revision and reports success.
                page.startsWith("refined_") -> RefinedWorkspace(
                    page, prefs, owner ?: "", navigate, startSignal, endWorkday,
                    onApply = { cost -> costKmDelegate.value = cost.toString(); costRevisionDelegate.intValue += 1; true },
                    running = startControlStateDelegate.value.requested,
                    onChoosePlatform = { platformChoicePendingDelegate.value = true; navigate("inicio") },
                    onReaderDiagnosis = { readerDiagnosticDelegate.value = ReaderDiagnostics.snapshot(activity) },
                )
                // The access revision is passed on, so the panel can react when access changes.
                page == "viagem_status" -> TripLifecycleHostR346(prefs, owner, { navigate("historico") }, accessRevisionDelegate.intValue)
                // Premium access is passed as a lambda, so the panel evaluates it whenever it
                // calls it, not once here.
                page == "zonas" -> ZonesPanelR346(prefs, owner, { navigate("refined_navigation") }, { EffectiveAccessRuntime.allows("premium") }, accessRevisionDelegate.intValue)
                page in setOf("conta", "cadastro", "sessao") -> AuthPanel(
                    activity, authRepository, registrationRevisionDelegate.intValue,
                    initialFlow = if (page == "cadastro") "signup" else "login",
                    onRegistrationComplete = { registrationLegalPendingDelegate.value = true; registrationRevisionDelegate.intValue += 1 },
                    sessionOnly = page == "sessao",
                    onState = { authViewDelegate.value = it },
                )
                // The chosen subscription length is shared with the payment route. Commercial keys
                // "plans", "help" and "support" map to local routes, and any other key is used as
                // a route unchanged.
                page == "planos" -> SubscriptionPlansPanel(
                    authRepository, selectedSubscriptionMonthsDelegate.intValue, { selectedSubscriptionMonthsDelegate.intValue = it },
                    onAccount = { navigate("conta") }, onPayment = { navigate("pagamento") },
                    onCommercialNavigate = { navigate(when (it) { "plans" -> "planos"; "help", "support" -> "suporte"; else -> it }) },
                    access = access,
                )
                // The same month selection is used here, so a plan chosen on "planos" arrives
                // preselected.
                page == "pagamento" -> PaymentPanel(
                    authRepository, selectedSubscriptionMonthsDelegate.intValue,
                    onSuccess = { navigate("conta") }, onFreeBetaSuccess = { navigate("suporte") },
                    onSelectMonths = { selectedSubscriptionMonthsDelegate.intValue = it },
                )
                // Aftercare only offers two ways out: support or account.
                page == "cancelamento" -> PaymentAftercarePanel(onSupport = { navigate("suporte") }, onAccount = { navigate("conta") })
                // Only "termos_cadastro" requires acceptance. Accepting clears the legal-pending
                // flag, which lifts the registration redirect, and then goes home.
                page == "termos" || page == "termos_cadastro" -> LegalDocumentsPanel(
                    authRepository, requiredForRegistration = page == "termos_cadastro",
                    onRegistrationAccepted = { registrationLegalPendingDelegate.value = false; navigate("inicio") },
                )
                // The registration revision is passed so the panel can reload after account
                // changes.
                page == "indicacoes" -> ReferralPanel(authRepository, registrationRevisionDelegate.intValue)
                // Same panel as "pagamento", limited to the order list.
                page == "meus_pagamentos" -> PaymentPanel(authRepository, selectedSubscriptionMonthsDelegate.intValue, onSuccess = { navigate("conta") }, ordersOnly = true)
                // Help receives the admin flag and links to settings and account.
                page == "suporte" -> HelpPanel(adminAllowed, onSettings = { navigate("permissoes_controles") }, onAccount = { navigate("conta") })
                // The deletion repository is remembered per auth repository and built from its
                // deletion identity and local-clear methods.
                page == "excluir_conta" -> AccountDeletionPanel(
                    remember(authRepository) { AccountDeletionRepository(authRepository::deletionIdentity, authRepository::clearLocalAfterDeletion) },
                    onDeleted = { navigate("conta") }, onBack = { navigation.back() },
                )
                page == "administrativo" || page == "pagamentos_admin" -> AdminWorkspace(
                    authRepository, registrationRevisionDelegate.intValue, onSupport = { navigate("suporte") },
                    onValidationStarted = { adminAuthorizationCheckingDelegate.value = true }, onState = { authViewDelegate.value = it },
                )
                // The hub is shown with an empty owner string when there is no user.
                page == "configuracoes" -> CompactMenuHub(true, prefs, owner.orEmpty(), navigate)
                // Two routes share the permissions and learning column.
                page == "permissoes_controles" || page == "aprendizado" -> Column {
                    // Floating hub controls come first in this column.
                    FloatingHubSettingsControls(activity)
                    // Essential permission rows follow the hub controls.
                    EssentialPermissionsSection(activity)
                    // Learning receives whether reading is requested and whether the reader is
                    // available.
                    OfferLearningHostR345(prefs, owner, startControlStateDelegate.value.requested, startControlStateDelegate.value.readerAvailable)
                    // Capture settings close the column.
                    OfferCaptureSettings()
                }
                // Voice mode and in-trip notice settings.
                page == "alertas" -> {
                    CompactSettingsSection(if (english) "Car voice mode" else "Modo Carro por Voz") {
                        // The voice settings object is built and then invoked with this section's
                        // scope as its argument.
                        CopilotVoiceSettingsContent(pageDelegate, languageChoiceDelegate, copilotAllowed, prefs, carVoiceOnDelegate)(this)
                    }
                    CompactSettingsSection(if (english) "During-trip notices" else "Avisos durante a viagem") {
                        Text("Jingles do semáforo")
                        // Each SavedToggle writes its state and its preference key together.
                        SavedToggle("Verde · boa oportunidade", greenJingleDelegate, "green_jingle")
                        SavedToggle("Vermelho · oferta ruim", redJingleDelegate, "red_jingle")
                        // Volume is a copilot benefit: without it the overlay plays at the fixed volume shown here.
                        Text("Volume dos jingles: ${customAccess.volume(jingleVolumeDelegate.intValue)}%")
                        // The slider moves the state on every drag step but saves "jingle_volume"
                        // only when the drag ends. It is enabled only with copilot access.
                        DriveMaxSlider(jingleVolumeDelegate.intValue.toFloat(), { jingleVolumeDelegate.intValue = it.roundToInt() }, enabled = copilotAllowed,
                            onValueChangeFinished = { prefs.edit().putInt("jingle_volume", jingleVolumeDelegate.intValue).apply() }, valueRange = 0f..100f)
                        // Flash toggles save under their own keys, the same way as the jingle
                        // toggles.
                        SavedToggle("Piscar verde em nova corrida boa", flashGreenDelegate, "flash_green")
                        SavedToggle("Piscar amarelo · motorista decide", flashYellowDelegate, "flash_yellow")
                        SavedToggle("Piscar vermelho · corrida ruim", flashRedDelegate, "flash_red")
                    }
                    // Trip phrase settings close the alerts route.
                    TripPhraseSettings()
                }
                // Signal model, approved signals and overlay display settings.
                page == "aparencia" -> Column {
                    CompactSettingsSection(if (english) "Signal model" else "Modelo do semáforo") {
                        // The model settings object is built with the current access and state,
                        // and its Content is drawn in this section.
                        with(CompactModelSettings(appearanceAllowed, prefs, languageChoiceDelegate, modelChoiceDelegate, noticeDelegate)) { Content() }
                    }
                    // The approved-signal settings share the model choice state with the section
                    // above.
                    with(ApprovedSignalSettings(prefs, appearanceAllowed, modelChoiceDelegate)) { Content() }
                    CompactSettingsSection(if (english) "Traffic light display" else "Exibição do semáforo") {
                        // The selected option is the normalized mode of the stored value. A change
                        // updates the state and then calls configure for "overlay_mode".
                        SettingsChoice("Modo", listOf("fixed" to "Fixo", "dynamic" to "Dinâmico · com a oferta"), OverlayVisibility.mode(overlayModeDelegate.value)) {
                            overlayModeDelegate.value = it; configure(prefs, "overlay_mode", it)
                        }
                        // The hold is an appearance benefit: without it the overlay keeps the card the 8 s shown here.
                        Text("Tempo mínimo: ${customAccess.retention(holdSecondsDelegate.intValue)}s")
                        // With a range of 8 to 20 and 11 steps, there are 11 stops inside the
                        // range, so 12 gaps of (20 − 8) / 12 = 1 second. The slider therefore
                        // offers the 13 whole values from 8 to 20 s. The value is saved only when
                        // the drag ends.
                        DriveMaxSlider(holdSecondsDelegate.intValue.toFloat(), { holdSecondsDelegate.intValue = it.roundToInt() }, enabled = appearanceAllowed,
                            onValueChangeFinished = { prefs.edit().putInt("overlay_hold_seconds", holdSecondsDelegate.intValue).apply() }, valueRange = 8f..20f, steps = 11)
                    }
                }
                // The calculation settings are gated by appearance access.
                page == "calculos" -> Column {
                    CompactSettingsSectionContent(appearanceAllowed, prefs, customAccess, modelChoiceDelegate, presentationModeDelegate,
                        noticeDelegate, showReasonDelegate, summaryMetrics, languageChoiceDelegate, metrics)
                }
                // A different CompactSettingsSectionContent overload, gated by copilot access,
                // with the voice states.
                page == "copiloto" -> Column {
                    CompactSettingsSectionContent(copilotAllowed, prefs, carVoiceOnDelegate, languageChoiceDelegate, carVoiceStyleDelegate)
                }
                // The theme rules combine the palette choice, the mode and appearance access into
                // the preferred palette, the applied palette and the dark flag.
                page == "preferencias_app" -> {
                    val theme = BrushedThemeRules.resolve(paletteChoiceDelegate.value, themeChoiceDelegate.value, appearanceAllowed)
                    // A palette change stores the new key. A mode change turns the Boolean into
                    // "dark" or "light" before storing it in state and configuration.
                    AppThemeSettings(theme.preferredPalette, theme.appliedPalette, theme.dark, appearanceAllowed,
                        onPalette = { paletteChoiceDelegate.value = it; configure(prefs, BrushedThemeRules.PALETTE_KEY, it) },
                        onMode = { dark -> (if (dark) "dark" else "light").let { themeChoiceDelegate.value = it; configure(prefs, BrushedThemeRules.MODE_KEY, it) } })
                    // Language settings are drawn in their own column.
                    Column { with(LanguageSettingsSection(prefs, languageChoiceDelegate)) { Content() } }
                }
            }
            // The account page's footer (the help's Usuário → Minha conta → …): Cancelamento below Excluir minha conta.
            if (page == "conta") listOf("meus_pagamentos" to "Meus pagamentos", "termos" to "Termos e privacidade", "excluir_conta" to "Excluir minha conta", "cancelamento" to "Cancelamento")
                .forEach { (route, label) -> TextButton(onClick = { navigate(route) }) { Text(label) } }
        }
    }

    /** A switch row whose change is saved under the preference key the root loaded it from. */
    @Composable
    private fun SavedToggle(label: String, state: MutableState<Boolean>, key: String) =
        RefinedToggle(label, state.value) { state.value = it; prefs.edit().putBoolean(key, it).apply() }

    // Stateless helpers: each one receives the states it changes as arguments.
    companion object {
        /**
         * Hides the card at once and keeps it hidden on later starts.
         */
        private fun markWelcomeSeen(prefs: SharedPreferences, showWelcomeDelegate: MutableState<Boolean>) {
            // The state change hides the card in this frame.
            showWelcomeDelegate.value = false
            // The saved flag keeps the card hidden on later starts.
            prefs.edit().putBoolean("welcome_v1_seen", true).apply()
        }

        /**
         * Opens the wallet on today's single day with one filter applied. The strings it writes
         * are the ones the history route parses back.
         */
        private fun openToday(
            today: LocalDate,
            financialPeriodKindDelegate: MutableState<String>,
            financialPeriodAnchorDelegate: MutableState<String>,
            financialFilterKeyDelegate: MutableState<String?>,
            pageDelegate: NativeNavigationState,
            filter: FinancialReportFilter
        ) {
            // "DAY" must match an enum name, because the history route reads it with valueOf.
            financialPeriodKindDelegate.value = "DAY"
            // The ISO form from toString goes back through LocalDate.parse without loss.
            financialPeriodAnchorDelegate.value = today.toString()
            // The filter is stored by its enum name, the same form the wallet writes when the
            // filter changes.
            financialFilterKeyDelegate.value = filter.name
            // Navigating triggers the page effect, which can still adjust the period through
            // FinancialReportVisitState.
            pageDelegate.navigate("historico")
        }

        /**
         * Today's view limited to accepted offers.
         */
        private fun openAcceptedToday(
            today: LocalDate,
            financialPeriodKindDelegate: MutableState<String>,
            financialPeriodAnchorDelegate: MutableState<String>,
            financialFilterKeyDelegate: MutableState<String?>,
            pageDelegate: NativeNavigationState
        ) = openToday(
            today,
            financialPeriodKindDelegate,
            financialPeriodAnchorDelegate,
            financialFilterKeyDelegate,
            pageDelegate,
            FinancialReportFilter.ACCEPTED
        )

        /**
         * Today's view limited to declined offers.
         */
        private fun openDeclinedToday(
            today: LocalDate,
            financialPeriodKindDelegate: MutableState<String>,
            financialPeriodAnchorDelegate: MutableState<String>,
            financialFilterKeyDelegate: MutableState<String?>,
            pageDelegate: NativeNavigationState
        ) = openToday(
            today,
            financialPeriodKindDelegate,
            financialPeriodAnchorDelegate,
            financialFilterKeyDelegate,
            pageDelegate,
            FinancialReportFilter.DECLINED
        )

        /**
         * Refreshes the decision history after a ride or offer is recorded, then sets the matching
         * notice and destination.
         */
        private fun recordManualOffer(
            prefs: SharedPreferences,
            access: AccessPolicy,
            historyReloadRevisionDelegate: MutableIntState,
            decisionJsonDelegate: MutableState<String>,
            manualOfferDelegate: MutableState<DecisionHistoryEntry?>,
            noticeDelegate: MutableState<String>,
            decisionChoiceDelegate: MutableState<String?>,
            pageDelegate: NativeNavigationState
        ) {
            // The revision is bumped before the read, so the remembered snapshots reload even when
            // the JSON string comes back unchanged.
            historyReloadRevisionDelegate.intValue += 1
            // The JSON is read for the policy's user id, which may be null here.
            decisionJsonDelegate.value = DriverHistoryStore.read(
                prefs,
                "offer_decisions",
                access.userId
            )
            // A non-null manual offer means the ride came from an offer, so the notice calls it an
            // accepted offer and the user returns to the decisions page. Otherwise it was a plain
            // ride and the user lands on history. The manual offer is cleared once recorded.
            if (manualOfferDelegate.value != null) {
                // Clearing the offer means that a later visit to "lancamento" shows the plain ride
                // form.
                manualOfferDelegate.value = null
                noticeDelegate.value = "Oferta contabilizada como aceita."
                // The decision selection is cleared before returning to the decision list.
                decisionChoiceDelegate.value = null
                // Recorded offers return to the decision list.
                pageDelegate.navigate("decisoes")
            } else {
                // Plain rides get a short notice.
                noticeDelegate.value = "Corrida registrada."
                // Plain rides land on history.
                pageDelegate.navigate("historico")
            }
        }

        /**
         * Refreshes history after a batch is accounted and reports how many acceptances were
         * added.
         */
        private fun recordSelection(
            prefs: SharedPreferences,
            access: AccessPolicy,
            historyReloadRevisionDelegate: MutableIntState,
            decisionJsonDelegate: MutableState<String>,
            languageChoiceDelegate: MutableState<String>,
            noticeDelegate: MutableState<String>,
            decisionChoiceDelegate: MutableState<String?>,
            pageDelegate: NativeNavigationState,
            added: Int
        ) {
            // The revision bump reloads the snapshots even when the JSON is unchanged.
            historyReloadRevisionDelegate.intValue += 1
            // The JSON is re-read under the same key as the single-offer path.
            decisionJsonDelegate.value = DriverHistoryStore.read(
                prefs,
                "offer_decisions",
                access.userId
            )
            // A positive count names the number added, so 3 gives a "3 oferta(s)…" message. Zero
            // or less gives the already-recorded message.
            noticeDelegate.value = if (added > 0) {
                // localized picks between the Portuguese and English text from the language state.
                localized(
                    languageChoiceDelegate,
                    "$added oferta(s) contabilizada(s) como aceita(s), sem confirmar recebimento.",
                    "$added offer(s) recorded as accepted, without confirming receipt of payment."
                )
            } else {
                // The zero case says that nothing was duplicated.
                localized(
                    languageChoiceDelegate,
                    "Seleção já contabilizada. Nenhum aceite foi duplicado.",
                    "Selection already recorded. No acceptance was duplicated."
                )
            }
            // The selection is cleared, so the decision list opens without a choice.
            decisionChoiceDelegate.value = null
            // Batches always return to the decision list.
            pageDelegate.navigate("decisoes")
        }

        /**
         * The same refresh as the record helpers, without a notice or navigation. It is used as
         * the wallet's and decision panel's reload callback.
         */
        private fun reloadDecisions(
            prefs: SharedPreferences,
            reportOwner: String,
            historyReloadRevisionDelegate: MutableIntState,
            decisionJsonDelegate: MutableState<String>
        ) {
            // Bumping the revision alone is enough to re-run the remembered loads.
            historyReloadRevisionDelegate.intValue += 1
            decisionJsonDelegate.value = DriverHistoryStore.read(
                prefs,
                "offer_decisions",
                reportOwner
            )
        }

        /**
         * Chooses the dialog for a reader setup request from the stored consent.
         */
        private fun checkReaderConsent(
            prefs: SharedPreferences,
            autoConsentDelegate: MutableState<Boolean>,
            readerSetupHelpDelegate: MutableState<Boolean>
        ) {
            // Both keys must be true, and the consent dialog writes both together. Either one
            // missing counts as no consent.
            val hasConsent = prefs.getBoolean("auto_read_consent", false) &&
                prefs.getBoolean("auto_ocr_consent", false)
            // With consent, the setup-help dialog opens directly.
            if (hasConsent) {
                readerSetupHelpDelegate.value = true
            } else {
                // Without consent, the consent dialog opens, and agreeing to it goes on to
                // startSignal.
                autoConsentDelegate.value = true
            }
        }

        // The reading consent shown before the first start of the signal.
        private const val READING_CONSENT = "O DriveMax lerá localmente os textos visíveis e, no Android 14 ou superior, capturas temporárias da janela de ofertas no Uber Driver e 99 Motorista para calcular e atualizar o semáforo. Não aceita corridas, não toca em botões e não envia textos ou imagens da tela aos servidores do DriveMax. As imagens só são salvas no celular se você ativar separadamente a opção de salvar cartões; essa opção pode ser desativada nas configurações. O OCR é processado no aparelho; capturas protegidas pelo Android não são lidas. O SDK ML Kit envia métricas de uso e desempenho ao Google e pode se conectar para atualizações, conforme a Política de Privacidade; as imagens e os resultados do OCR permanecem locais. Ao identificar seu toque em Aceitar ou Recusar, guarda a escolha, data, aplicativo e números da oferta no histórico local. Isso não confirma conclusão nem registra receita.\n\nAutorize a sobreposição e o serviço de acessibilidade no Android. Você pode pausar aqui ou fechar o painel a qualquer momento. Cards sem dados completos não serão classificados."
    }
}
