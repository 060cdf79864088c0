package br.com.calvizo.app

import android.content.SharedPreferences
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle

/**
 * The app's whole screen: the state that DriveMaxAppContent takes, seeded from the "drivemax"
 * preferences, the theme, the back handling and the CompositionLocals that the pages read.
 */
@Composable
fun DriveMaxApp(activity: MainActivity, prefs: SharedPreferences, authRepository: AuthRepository) {
    @Composable fun text(key: String, default: String) = remember { mutableStateOf(prefs.getString(key, default) ?: default) }
    @Composable fun flag(key: String, default: Boolean) = remember { mutableStateOf(prefs.getBoolean(key, default)) }

    // Access follows EffectiveAccessRuntime; each change bumps accessRevision and recomposes.
    val accessRevision = remember { mutableIntStateOf(0) }
    DisposableEffect(activity) {
        val stop = EffectiveAccessRuntime.observe(activity) { accessRevision.intValue += 1 }
        onDispose { stop() }
    }
    accessRevision.intValue
    val access = EffectiveAccessRuntime.current()
    val owner = access.userId
    val appearanceAllowed = EffectiveAccessRuntime.allows("appearance")
    val copilotAllowed = EffectiveAccessRuntime.allows("copilot")

    val languageChoice = text("ui_language", "pt")
    val themeChoice = text(BrushedThemeRules.MODE_KEY, "light")
    val paletteChoice = text(BrushedThemeRules.PALETTE_KEY, "original")
    val modelChoice = text("overlay_model", "original")
    val presentationMode = text("presentation_mode", "full")
    val showReason = flag("overlay_show_reason", true)
    val carVoiceOn = flag("car_voice_enabled", false)
    val carVoiceStyle = text("car_voice_style", "objective")
    val overlayMode = text("overlay_mode", "card")
    val overlayPosition = text("overlay_position", "top")
    val holdSeconds = remember { mutableIntStateOf(prefs.getInt("overlay_hold_seconds", 8)) }
    val greenJingle = flag("green_jingle", true)
    val redJingle = flag("red_jingle", true)
    val jingleVolume = remember { mutableIntStateOf(prefs.getInt("jingle_volume", 70)) }
    val flashGreen = flag("flash_green", false)
    val flashYellow = flag("flash_yellow", false)
    val flashRed = flag("flash_red", false)
    val metrics = remember {
        mutableStateListOf<String>().apply {
            addAll(OverlayMetricPolicy.metrics(modelChoice.value, presentationMode.value,
                prefs.getString("overlay_metrics", null), prefs.getString("summary_metrics", null), Int.MAX_VALUE))
        }
    }
    val summaryMetrics = remember {
        mutableStateListOf<String>().apply { addAll(OverlayMetricPolicy.summary(prefs.getString("summary_metrics", null), modelChoice.value)) }
    }
    val showWelcome = remember { mutableStateOf(!prefs.getBoolean("welcome_v1_seen", false)) }
    val minKm = remember(owner) { mutableStateOf(DriverCriteria().minKm.toString()) }
    val minHour = remember(owner) { mutableStateOf(DriverCriteria().minHour.toString()) }
    val costKm = remember(owner) { mutableStateOf((DriverCostSettings.value(prefs, owner) ?: DriverCriteria().costPerKm).toString()) }

    val navigation = rememberSaveable(saver = NativeNavigationState.Saver) { NativeNavigationState() }
    val backRegistry = remember { NativeBackRegistry() }
    val collapseRegistry = remember { MenuCollapseRegistry() }
    val pageScrollState = rememberScrollState()
    val permissionRevision = remember { mutableIntStateOf(0) }
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        permissionRevision.intValue += 1
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val startControlState = rememberSignalControlState(prefs, lifecycle, permissionRevision.intValue) {
        StartControlState.fromRuntime(
            requested = prefs.getBoolean("auto_read_enabled", false),
            readingConsent = prefs.getBoolean("auto_read_consent", false),
            ocrConsent = prefs.getBoolean("auto_ocr_consent", false),
            overlayAllowed = Settings.canDrawOverlays(activity),
            accessibilityEnabled = ReaderAuthorization.isEnabled(activity),
            blocked = EffectiveAccessRuntime.current().blocked,
            now = System.currentTimeMillis(),
        )
    }

    val notice = remember { mutableStateOf("") }
    val overlaySetupHelp = remember { mutableStateOf(false) }
    val readerSetupHelp = remember { mutableStateOf(false) }
    val autoConsent = remember { mutableStateOf(false) }
    val platformChoicePending = remember { mutableStateOf(false) }
    val workdayDialog = remember { mutableStateOf(activity.workdayRequest) }
    val finishAfterWorkday = remember { mutableStateOf(activity.finishAfterWorkdayRequest) }
    val workdayReturnToTransport = remember { mutableStateOf(false) }
    val workdayResumeOffered = remember { mutableStateOf(false) }
    val registrationLegalPending = remember(owner) { mutableStateOf(false) }
    val registrationWelcome = remember { mutableStateOf(false) }
    val registrationIncomplete = remember { mutableStateOf(false) }
    val registrationRevision = remember { mutableIntStateOf(0) }
    val authView = remember { mutableStateOf<AuthView?>(null) }
    val adminAuthorizationChecking = remember { mutableStateOf(false) }
    val adminContentReady = remember { mutableStateOf(false) }
    val adminValidationUnavailable = remember { mutableStateOf(false) }
    val adminAuthorizationRetry = remember { mutableIntStateOf(0) }
    val historyReloadRevision = remember { mutableIntStateOf(0) }
    val decisionJson = remember(owner) { mutableStateOf(DriverHistoryStore.read(prefs, "offer_decisions", owner)) }
    val financialRowsPartial = remember { mutableStateOf(false) }
    val history = remember(owner) { mutableStateListOf<TripResult>() }
    val pending = remember(owner) { mutableStateListOf<AcceptedRide>() }
    // The owner's ledger of recorded and accepted rides, read again on each history reload; a
    // ledger that can't be read leaves the lists empty and marks the financial rows partial.
    LaunchedEffect(owner, historyReloadRevision.intValue) {
        val ledger = runCatching { TripAccountingStore.load(prefs, owner) }.getOrNull()
        history.clear(); history.addAll(ledger?.history.orEmpty())
        pending.clear(); pending.addAll(ledger?.pending.orEmpty())
        financialRowsPartial.value = ledger?.partial ?: true
    }
    val manualOffer = remember { mutableStateOf<DecisionHistoryEntry?>(null) }
    val manualPending = remember { mutableStateOf<AcceptedRide?>(null) }
    val manualSeed = remember { mutableStateOf<TripResult?>(null) }
    val capturedBatch = remember { mutableStateOf<List<DecisionHistoryEntry>?>(null) }
    val decisionChoice = remember { mutableStateOf<String?>(null) }
    val financialPeriodKind = remember { mutableStateOf(FinancialPeriodKind.DAY.name) }
    val financialPeriodAnchor = remember { mutableStateOf("") }
    val financialFilterKey = remember { mutableStateOf<String?>(null) }
    val financialVisitOpen = remember { mutableStateOf<Boolean?>(null) }
    val selectedSubscriptionMonths = remember { mutableIntStateOf(1) }
    val privateAgendaId = remember { mutableStateOf<String?>(null) }
    val privateAgendaReceipt = remember { mutableStateOf(false) }
    val costRevision = remember { mutableIntStateOf(0) }
    val readerDiagnostic = remember { mutableStateOf<String?>(null) }
    val readerStatus = remember { mutableStateOf(prefs.getString("auto_status", "") ?: "") }
    val shortcutSectionRequest = remember { mutableStateOf<PageShortcutSectionRequestR361?>(null) }
    val offerSource = remember { mutableStateOf<String?>(null) }
    val isDemoSample = remember { mutableStateOf<Boolean?>(null) }
    val target = remember { mutableStateOf("") }
    val fare = remember { mutableStateOf("") }
    val pickupKm = remember { mutableStateOf("") }
    val rideKm = remember { mutableStateOf("") }
    val pickupMin = remember { mutableStateOf("") }
    val rideMin = remember { mutableStateOf("") }
    val tripSession = remember { mutableStateOf<PrivateTripSession?>(null) }
    val tripSessionRetry = remember { mutableIntStateOf(0) }

    val workdayStore = remember(owner) { WorkdayStore(prefs, owner) }
    val privateTripPresentation = rememberPrivateTripStateHolderR355(owner ?: "")
    val savedDriverCost = remember(owner, costRevision.intValue) { DriverCostSettings.value(prefs, owner) }
    val result = TripCalculator.evaluate(
        TripInput(fare.value.number(), pickupKm.value.number(), rideKm.value.number(), pickupMin.value.number(), rideMin.value.number()),
        DriverCostSettings.criteria(prefs),
    ) ?: TripResult(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, "")
    val adminAllowed = authView.value?.administrator == true
    val customAccess = AccessCustomization(appearanceAllowed, copilotAllowed)
    val theme = BrushedThemeRules.resolve(paletteChoice.value, themeChoice.value, appearanceAllowed)
    val summaryOwnChrome = navigation.current == "resumo"
    val privateTripOwnChrome = navigation.current == "sua_viagem"

    // A close request that arrives while the app is open (the floating hub's end of workday) opens
    // the same dialog.
    LaunchedEffect(activity.workdayRequest) {
        activity.workdayRequest?.let { workdayDialog.value = it; finishAfterWorkday.value = activity.finishAfterWorkdayRequest }
    }
    ReaderConnectionRecoveryEffect(
        state = startControlState.value,
        resumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
        readCurrent = { startControlState.value },
        stillResumed = { lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) },
        onConnected = { readerStatus.value = prefs.getString("auto_status", "") ?: "" },
        onDisconnected = { readerSetupHelp.value = true },
    )
    // Back first gives open dialogs and menus (the back registry) the chance to close, then leaves
    // the page for its parent; on the home page the activity handles back.
    BackHandler(enabled = navigation.current != "inicio") {
        if (!backRegistry.consume()) navigation.back()
    }
    CompositionLocalProvider(
        LocalAppLanguage provides languageChoice.value,
        LocalMenuOwner provides owner,
        LocalMenuCollapseRegistry provides collapseRegistry,
        LocalNativeBackRegistry provides backRegistry,
        LocalPageShortcutNavigationR361 provides { route: String -> navigation.navigate(route) },
        LocalPageShortcutSectionR361 provides shortcutSectionRequest.value,
        LocalPageBackR375 provides { if (!backRegistry.consume()) navigation.back() },
    ) {
        BrushedAppTheme(theme.appliedPalette, theme.dark) {
            DriveMaxAppContent(
                startControlState, overlaySetupHelp, languageChoice, activity, notice, navigation, workdayDialog,
                prefs, finishAfterWorkday, workdayStore, workdayReturnToTransport, notificationPermission,
                platformChoicePending, access, registrationLegalPending, autoConsent, readerSetupHelp,
                registrationWelcome, workdayResumeOffered, summaryOwnChrome, privateTripOwnChrome,
                theme.appliedPalette, LocalAluminiumMode.current.enabled, themeChoice, pageScrollState,
                authRepository, history, pending, decisionJson, financialRowsPartial, historyReloadRevision,
                privateTripPresentation, savedDriverCost, privateAgendaId, privateAgendaReceipt, costRevision,
                minKm, minHour, backRegistry, navigation, manualOffer, decisionChoice, financialPeriodKind,
                financialPeriodAnchor, financialFilterKey, selectedSubscriptionMonths, adminAllowed, authView,
                adminAuthorizationChecking, registrationIncomplete, adminContentReady, manualPending, manualSeed,
                capturedBatch, costKm, readerDiagnostic, appearanceAllowed, shortcutSectionRequest, showWelcome,
                result, offerSource, isDemoSample, target, fare, pickupKm, rideKm, pickupMin, rideMin,
                financialVisitOpen, accessRevision, copilotAllowed, carVoiceOn, carVoiceStyle, permissionRevision,
                tripSession, tripSessionRetry, registrationRevision, adminValidationUnavailable,
                adminAuthorizationRetry, customAccess, overlayMode, overlayPosition, holdSeconds, readerStatus,
                greenJingle, jingleVolume, redJingle, modelChoice, paletteChoice, flashGreen, flashYellow, flashRed,
                presentationMode, showReason, summaryMetrics, metrics,
            )()
        }
    }
}

private fun String.number(): Double = replace(',', '.').toDoubleOrNull() ?: 0.0

/**
 * The footer, unless the page draws its own (summary, private trip) or the registration terms
 * are still pending.
 */
@Composable
internal fun driveMaxAppBottomBar(
    summaryOwnChrome: Boolean,
    privateTripOwnChrome: Boolean,
    effectivePalette: String,
    page: NativeNavigationState,
    aluminiumEnabled: Boolean,
    registrationLegalPending: MutableState<Boolean>,
    themeChoice: MutableState<String>,
    languageChoice: MutableState<String>,
) {
    if (summaryOwnChrome || privateTripOwnChrome || registrationLegalPending.value) return
    MainBottomBarR353(
        page = page.current,
        dark = themeChoice.value == "dark",
        palette = effectivePalette,
        aluminiumEnabled = aluminiumEnabled,
        english = languageChoice.value == "en",
        onNavigate = page::navigate,
    )
}
