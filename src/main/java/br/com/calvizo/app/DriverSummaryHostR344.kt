/*
 * Shows a driver's summary for a chosen period and can open a financial report preview from it.
 * The period, anchor date and provider filter are saved per owner. The workday journal, private
 * trip ledger and wallet refunds are each read behind an owner check. The summary is rebuilt
 * whenever any of these inputs or the clock changes. A preference listener and a per-minute timer
 * keep the journal and the clock current, and every report request checks owner and access again
 * before a preview opens.
 */
package br.com.calvizo.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay

@Composable
fun DriverSummaryHostR344(
    owner: String?,
    decisions: List<DecisionHistoryEntry>,
    completed: List<TripResult>,
    pending: List<AcceptedRide>,
    financialScope: FinancialHistoryScope,
    financialPartial: Boolean,
    choicePartial: Boolean,
    refreshRevision: Int = 0,
) {
    val context = LocalContext.current
    val en = LocalAppLanguage.current == "en"
    // With no owner there is nothing to read, so only the sign-in message is shown and the
    // function returns before any state or preferences are used.
    if (owner == null) { Text(if (en) "Sign in to view your summary." else "Entre na sua conta para consultar o Resumo."); return }
    val prefs = remember(context) { context.getSharedPreferences("drivemax", Context.MODE_PRIVATE) }
    // Period and anchor are saved as plain strings keyed by owner, so they survive recreation and
    // reset when the owner changes; they are parsed back further down.
    val period = rememberSaveable(owner) { mutableStateOf(SummaryPeriodR344.DAY.name) }
    val anchorText = rememberSaveable(owner) { mutableStateOf(LocalDate.now().toString()) }
    val provider = rememberSaveable(owner) { mutableStateOf<String?>(null) }
    val journalRevision = remember(owner) { mutableIntStateOf(0) }
    val privateRevision = privateTripRevision(owner)
    val workdayStore = remember(prefs, owner) { WorkdayStore(prefs, owner) }
    DisposableEffect(prefs, owner) {
        val workdaysKey = RefinementSettings.key(owner, "workdays")
        // A null key, as sent when preferences are cleared, or this owner's workdays key
        // increments journalRevision. That revision keys both the journal read and the clock
        // effect, so both restart.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key == workdaysKey) journalRevision.intValue += 1
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Each read checks first that the owner is unchanged. Any failure is kept inside the Result,
    // so it later becomes an empty list plus a partial flag instead of a thrown exception.
    val journal = remember(owner, journalRevision.intValue) { runCatching { check(DriverHistoryStore.ownerUnchanged(owner)); workdayStore.read() } }
    val privateEntries = remember(owner, privateRevision) { runCatching { check(DriverHistoryStore.ownerUnchanged(owner)); PrivateTripLedger(context, owner).entries() } }
    val financialAdjustments = remember(owner, privateRevision) { runCatching { check(DriverHistoryStore.ownerUnchanged(owner)); WalletRefundStoreR359(context, owner).entries() } }
    val now = remember(owner) { mutableLongStateOf(System.currentTimeMillis()) }
    // Refresh the clock every minute while a workday operation is still open.
    LaunchedEffect(owner, journalRevision.intValue) {
        now.longValue = System.currentTimeMillis()
        // The condition uses the journal captured when the effect started; a newer journal
        // restarts the effect through journalRevision instead of being seen here.
        while (journal.getOrDefault(emptyList()).any { it.hasOpenOperation }) {
            delay(60_000L)
            now.longValue = System.currentTimeMillis()
        }
    }
    // A stored name or date that fails to parse falls back to DAY or to today, so a corrupted
    // saved value never breaks the screen.
    val period0 = runCatching { SummaryPeriodR344.valueOf(period.value) }.getOrDefault(SummaryPeriodR344.DAY)
    val anchor0 = runCatching { LocalDate.parse(anchorText.value) }.getOrDefault(LocalDate.now())
    val zone = ZoneId.systemDefault()
    val range = remember(period0, anchor0, zone) { DriverSummaryR344Rules.period(period0, anchor0, zone) }
    val summary = remember(
        owner, decisions, completed, pending, range, financialScope, financialPartial, choicePartial,
        journal, privateEntries, financialAdjustments, now.longValue, provider.value, en, refreshRevision
    ) {
        // Choice history counts as partial when the caller says so, or when the stored decision
        // coverage is judged partial for this range at the current time.
        val effectiveChoicePartial = choicePartial || FinancialReportAvailability.choicePartial(
            range = range,
            now = now.longValue,
            coverage = DecisionHistoryStore.coverage(prefs, owner),
        )
        val financial = FinancialPeriodRules.build(
            decisions = decisions,
            completedRides = completed,
            pendingRides = pending,
            range = range,
            financialScope = financialScope,
            choiceHistoryPartial = effectiveChoicePartial,
            financialRowsPartial = financialPartial || privateEntries.isFailure || financialAdjustments.isFailure,
            privateEntries = privateEntries.getOrDefault(emptyList()),
            adjustments = financialAdjustments.getOrDefault(emptyList()),
        )
        // A failed journal read yields an empty list here, and the failure itself is passed in as
        // the last argument.
        val workday = WorkdayPeriodReports.build(financial, journal.getOrDefault(emptyList()), now.longValue, journal.isFailure)
        DriverSummaryR344Rules.build(financial, workday, provider.value, en)
    }
    val preview = remember(owner) { mutableStateOf<ReportRequestR363?>(null) }
    val pendingAction = remember(owner) { mutableStateOf<DriverDocumentActionR361?>(null) }
    val generationNotice = remember(owner) { mutableStateOf("") }
    fun open(report: SummaryReportR344, action: DriverDocumentActionR361?) {
        // allowed is kept as a function and passed on, so access and owner can be checked
        // again later, not only when the preview opens.
        val allowed = EffectiveAccessRuntime.currentSessionOwnerGuard(owner) { DriverHistoryStore.ownerUnchanged(owner) && EffectiveAccessRuntime.allows("reports") }
        // When access is refused, only the notice is set and no preview is created.
        if (allowed()) {
            generationNotice.value = ""
            pendingAction.value = action
            preview.value = ReportRequestR363(owner, report.range, ReportKindR363.FINANCIAL, report.provider, initialAction = action, allowed = allowed)
        } else generationNotice.value = if (en) "Refresh your access to open the report." else "Atualize seu acesso para abrir o relatório."
    }
    // This value is recomputed on each recomposition to enable the report controls, but open still
    // checks access again through its own guard.
    val allow = DriverHistoryStore.ownerUnchanged(owner) && EffectiveAccessRuntime.allows("reports")
    SummaryPanelR344(
        report = summary,
        kind = period0,
        anchor = anchor0,
        onPeriodChanged = { next, date -> period.value = next.name; anchorText.value = date.toString() },
        provider = provider.value,
        onProviderChanged = { provider.value = it },
        onReport = { report -> open(report, null) },
        onDocumentAction = { report, action -> open(report, action) },
        reportAllowed = allow,
        shortcutScopeKey = "summary:$owner",
        shortcutVisible = preview.value == null,
    )
    if (generationNotice.value.isNotBlank()) Text(generationNotice.value)
    preview.value?.let { request ->
        ReportSnapshotPreviewR363(request) { preview.value = null; pendingAction.value = null }
    }
}
