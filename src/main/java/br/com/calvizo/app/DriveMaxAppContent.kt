/*
 * Builds the app's root screen from state owned by the caller and passed in as shared mutable
 * holders. On each composition it first shows any pending dialog: overlay setup help, the stop,
 * pause and resume confirmations, or the odometer entry dialog for opening or closing a workday,
 * all chosen by the workdayDialog mode string and boolean flags. It then tells the activity
 * whether the floating shortcut may show and decides whether the platform picker is visible. Last,
 * it lays out the Scaffold with the bottom bar and page content. Dialog actions write back into
 * the same holders, which recomposes this content and hides or switches dialogs.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.LocalDate

/**
 * Stores no state of its own; every field is a reference to a holder or value owned by the caller.
 * Because it implements a composable function type, an instance can be passed wherever a
 * composable lambda is expected. Writing to any of these MutableState fields, here or in the page
 * layer that receives them, triggers recomposition of readers.
 */
internal class DriveMaxAppContent(
    private val startControlState: State<StartControlState>,
    private val overlaySetupHelp: MutableState<Boolean>,
    private val languageChoice: MutableState<String>,
    private val activity: MainActivity,
    private val notice: MutableState<String>,
    private val page: NativeNavigationState,
    private val workdayDialog: MutableState<String?>,
    private val prefs: SharedPreferences,
    private val finishAfterWorkday: MutableState<Boolean>,
    private val workdayStore: WorkdayStore,
    private val workdayReturnToTransport: MutableState<Boolean>,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val platformChoicePending: MutableState<Boolean>,
    private val access: AccessPolicy,
    private val registrationLegalPending: MutableState<Boolean>,
    private val autoConsent: MutableState<Boolean>,
    private val readerSetupHelp: MutableState<Boolean>,
    private val registrationWelcome: MutableState<Boolean>,
    private val workdayResumeOffered: MutableState<Boolean>,
    private val summaryOwnChrome: Boolean,
    private val privateTripOwnChrome: Boolean,
    private val effectivePalette: String,
    private val aluminiumEnabled: Boolean,
    private val themeChoice: MutableState<String>,
    private val pageScrollState: androidx.compose.foundation.ScrollState,
    private val authRepository: AuthRepository,
    private val history: SnapshotStateList<TripResult>,
    private val pending: SnapshotStateList<AcceptedRide>,
    private val decisionJson: MutableState<String>,
    private val financialRowsPartial: MutableState<Boolean>,
    private val historyReloadRevision: MutableIntState,
    private val privateTripPresentation: SaveableStateHolder,
    private val savedDriverCost: Double?,
    private val privateAgendaId: MutableState<String?>,
    private val privateAgendaReceipt: MutableState<Boolean>,
    private val costRevision: MutableIntState,
    private val minKm: MutableState<String>,
    private val minHour: MutableState<String>,
    private val backRegistry: NativeBackRegistry,
    private val navigation: NativeNavigationState,
    private val manualOffer: MutableState<DecisionHistoryEntry?>,
    private val decisionChoice: MutableState<String?>,
    private val financialPeriodKind: MutableState<String>,
    private val financialPeriodAnchor: MutableState<String>,
    private val financialFilterKey: MutableState<String?>,
    private val selectedSubscriptionMonths: MutableIntState,
    private val adminAllowed: Boolean,
    private val authView: MutableState<AuthView?>,
    private val adminAuthorizationChecking: MutableState<Boolean>,
    private val registrationIncomplete: MutableState<Boolean>,
    private val adminContentReady: MutableState<Boolean>,
    private val manualPending: MutableState<AcceptedRide?>,
    private val manualSeed: MutableState<TripResult?>,
    private val capturedBatch: MutableState<List<DecisionHistoryEntry>?>,
    private val costKm: MutableState<String>,
    private val readerDiagnostic: MutableState<String?>,
    private val appearanceAllowed: Boolean,
    private val shortcutSectionRequestR361: MutableState<PageShortcutSectionRequestR361?>,
    private val showWelcome: MutableState<Boolean>,
    private val result: TripResult,
    private val offerSource: MutableState<String?>,
    private val isDemoSample: MutableState<Boolean?>,
    private val target: MutableState<String>,
    private val fare: MutableState<String>,
    private val pickupKm: MutableState<String>,
    private val rideKm: MutableState<String>,
    private val pickupMin: MutableState<String>,
    private val rideMin: MutableState<String>,
    private val financialVisitOpen: MutableState<Boolean?>,
    private val accessRevision: MutableIntState,
    private val copilotAllowed: Boolean,
    private val carVoiceOn: MutableState<Boolean>,
    private val carVoiceStyle: MutableState<String>,
    private val permissionRevision: MutableIntState,
    private val tripSession: MutableState<PrivateTripSession?>,
    private val tripSessionRetry: MutableIntState,
    private val registrationRevision: MutableIntState,
    private val adminValidationUnavailable: MutableState<Boolean>,
    private val adminAuthorizationRetry: MutableIntState,
    private val customAccess: AccessCustomization,
    private val overlayMode: MutableState<String>,
    private val overlayPosition: MutableState<String>,
    private val holdSeconds: MutableIntState,
    private val readerStatus: MutableState<String>,
    private val greenJingle: MutableState<Boolean>,
    private val jingleVolume: MutableIntState,
    private val redJingle: MutableState<Boolean>,
    private val modelChoice: MutableState<String>,
    private val paletteChoice: MutableState<String>,
    private val flashGreen: MutableState<Boolean>,
    private val flashYellow: MutableState<Boolean>,
    private val flashRed: MutableState<Boolean>,
    private val presentationMode: MutableState<String>,
    private val showReason: MutableState<Boolean>,
    private val summaryMetrics: SnapshotStateList<String>,
    private val metrics: SnapshotStateList<String>,
) : @Composable () -> Unit {

    // The order is fixed: dialogs first, then the shortcut side effect and platform picker, then
    // the Scaffold. The picker reads the same flags the dialogs set, so it stays hidden whenever
    // one of them is raised.
    @Composable
    override fun invoke() {
        val overlayAllowed = startControlState.value.overlayAllowed
        // Keyed on overlayAllowed, so the effect is cancelled and relaunched each time that flag
        // flips, and not on other recompositions.
        LaunchedEffect(overlayAllowed) { overlayHelpEffect(startControlState, overlaySetupHelp) }
        // Tapping outside only clears the flag; the confirm and dismiss buttons get the extra
        // state they need to act on it.
        if (overlaySetupHelp.value)
            AlertDialog(
                onDismissRequest = { overlaySetupHelp.value = false },
                confirmButton = { overlaySetupConfirm(activity, overlaySetupHelp, languageChoice, notice) },
                dismissButton = { overlaySetupDismiss(page, overlaySetupHelp, languageChoice) },
                title = { overlaySetupTitle(languageChoice) },
                text = { overlaySetupText(languageChoice) },
            )
        // workdayDialog works as a mode: null means no workday dialog, and "stop", "pause" and
        // "resume" each select their own confirmation. Dismissing any of these resets the mode to
        // null.
        if (workdayDialog.value == "stop") AlertDialog(onDismissRequest = { workdayDialog.value = null },
            confirmButton = {
                workdayStopConfirm(prefs, activity, workdayDialog, languageChoice)
            },
            dismissButton = { workdayStopDismiss(workdayDialog, languageChoice) },
            title = { workdayStopTitle(languageChoice) }, text = { workdayStopText(languageChoice) })
        if (workdayDialog.value == "pause") AlertDialog(onDismissRequest = { workdayDialog.value = null },
            confirmButton = {
                workdayPauseConfirm(
                    workdayStore, prefs, activity, workdayResumeOffered, workdayDialog,
                    languageChoice, notice
                )
            },
            dismissButton = { workdayPauseDismiss(workdayDialog, languageChoice) },
            title = { workdayPauseTitle(languageChoice) }, text = { workdayPauseText(languageChoice) })
        if (workdayDialog.value == "resume") AlertDialog(onDismissRequest = { workdayDialog.value = null },
            confirmButton = {
                workdayResumeConfirm(
                    workdayDialog, page, prefs, platformChoicePending, activity, workdayStore,
                    finishAfterWorkday, workdayReturnToTransport, notificationPermission, notice,
                    languageChoice, autoConsent, overlaySetupHelp, readerSetupHelp
                )
            },
            dismissButton = { workdayResumeDismiss(workdayDialog, finishAfterWorkday) },
            title = { workdayResumeTitle() }, text = { workdayResumeText() })
        // Both flags are computed once per composition so the entry dialog's callbacks capture the
        // mode in force when it was shown.
        val closing = workdayDialog.value == "close"
        val hubStartConfirmation = workdayDialog.value == "hub_start"
        // Every non-null mode other than the three confirmations opens the odometer entry dialog:
        // "close" in closing mode, and any other value, including "hub_start", in opening mode.
        if (workdayDialog.value != null && workdayDialog.value !in setOf("resume", "pause", "stop")) {
            // Ao encerrar, prefere a jornada ainda não finalizada; senão, a atual.
            val record = runCatching {
                // If the store throws, record becomes null rather than crashing composition. A
                // close then fails with the odometer message, and an open passes a null record to
                // openOperation.
                if (closing) workdayStore.unfinished() ?: workdayStore.current()
                else workdayStore.current()
            }.getOrNull()
            // The first callback validates and saves the entered reading. It returns an error
            // message string, or null once the operation is saved and the dialog state is cleared.
            // The second callback handles cancelling.
            WorkdayEntryDialog(
                record, closing, { raw, selectedTime ->
                val value = WorkdayRules.number(raw)
                // Checks run in order, and the first failure returns its message. The account
                // check comes before input parsing, so a changed owner is reported even when the
                // reading is invalid.
                when {
                    !DriverHistoryStore.ownerUnchanged(access.userId) ->
                        "Sua conta mudou. Reabra a jornada."
                    value == null -> "Informe um hodômetro válido."
                    // Allows a one-minute margin for clock drift. With now = 1_000_000 ms,
                    // 1_060_000 is accepted and 1_060_001 is rejected. Past times are not limited
                    // here.
                    selectedTime > System.currentTimeMillis() + 60_000 -> "Informe um horário válido."
                    else -> try {
                        if (closing) {
                            // closeOperation is only called when a record exists; a null result
                            // from it means the store refused the reading.
                            val finished = if (record != null) {
                                workdayStore.closeOperation(record, value, selectedTime)
                            } else null
                            if (finished == null)
                                "O km final deve ser maior ou igual ao último hodômetro."
                            else {
                                // The mode is cleared before the reader is stopped, so the next
                                // composition no longer shows the dialog.
                                workdayDialog.value = null
                                activity.clearWorkdayCloseRequest()
                                stopAutomaticReading(prefs, activity)
                                // finish() comes last so the close request, mode and reader
                                // cleanup above are applied first. It only runs when the close was
                                // started with finishAfterWorkday set.
                                if (finishAfterWorkday.value) activity.finish()
                                null
                            }
                        } else if (workdayStore.openOperation(
                                record,
                                LocalDate.now().toString(), value, selectedTime
                            ) == null
                        ) "Confira o KM inicial e o horário desta operação."
                        else {
                            workdayDialog.value = null
                            activity.clearWorkdayCloseRequest()
                            // Gets both the workdayReturnToTransport holder and its current value,
                            // read at this moment, so the value seen at confirm time travels with
                            // the call.
                            startAutomaticReading(
                                prefs, activity, workdayStore, notificationPermission, page,
                                notice, platformChoicePending, languageChoice, autoConsent,
                                overlaySetupHelp, readerSetupHelp, workdayDialog,
                                finishAfterWorkday, workdayReturnToTransport,
                                workdayReturnToTransport.value,
                            )
                            // Null tells the dialog the save succeeded.
                            null
                        }
                    } catch (_: Exception) {
                        "Não foi possível salvar. Tente novamente."
                    }
                }
            }, {
                    // Cancelling always clears the mode and finishAfterWorkday, so a later close
                    // that was not asked to finish the activity will not finish it.
                    workdayDialog.value = null
                    finishAfterWorkday.value = false
                    activity.clearWorkdayCloseRequest()
                    // Reading is restarted only when an opening dialog with an existing record is
                    // cancelled; closing and hub_start cancels skip it. This call passes a
                    // trailing true that the confirm path does not pass.
                    if (!closing && !hubStartConfirmation && record != null) {
                        startAutomaticReading(
                            prefs, activity, workdayStore, notificationPermission, page, notice,
                            platformChoicePending, languageChoice, autoConsent, overlaySetupHelp,
                            readerSetupHelp, workdayDialog, finishAfterWorkday,
                            workdayReturnToTransport, workdayReturnToTransport.value, true,
                        )
                    }
                })
        }
        // Theme colours are read here because MaterialTheme is only readable during composition.
        // The background is reused for the Scaffold container and the page content.
        val pageBackground = MaterialTheme.colorScheme.background
        val pageDivider = MaterialTheme.colorScheme.surface
        CommercialRefresh()
        val navigationTab = NativeNavigationRules.tab(page.current)
        // Runs after every successful recomposition and pushes the latest visibility decision to
        // the activity. Seven flags count as a sensitive surface, any open workday mode among
        // them, and the pending platform choice counts as well.
        SideEffect {
            // O atalho flutuante só aparece no início quando nenhum diálogo está aberto.
            activity.setFloatingShortcutHomeAllowed(
                FloatingHubHomeVisibilityR333.allowed(
                    page = page.current,
                    authenticated = access.userId != null,
                    blocked = access.blocked,
                    sensitiveSurface = registrationLegalPending.value ||
                        registrationWelcome.value ||
                        workdayDialog.value != null ||
                        autoConsent.value ||
                        readerSetupHelp.value ||
                        overlaySetupHelp.value ||
                        platformChoicePending.value,
                ),
            )
        }

        // O seletor de plataforma só abre no início, sem nenhum outro diálogo visível.
        val platformPickerOpen = platformChoicePending.value &&
            page.current == "inicio" &&
            access.userId != null &&
            !access.blocked &&
            !registrationLegalPending.value &&
            !registrationWelcome.value &&
            workdayDialog.value == null &&
            !autoConsent.value &&
            !readerSetupHelp.value &&
            !overlaySetupHelp.value
        // The picker is always composed and only toggled by visible. Selecting and dismissing both
        // clear the pending flag, so it reopens only when that flag is set again.
        ReaderPlatformPicker(
            prefs = prefs,
            visible = platformPickerOpen,
            onSelected = { platformChoicePending.value = false },
            onDismiss = { platformChoicePending.value = false },
        )
        // DriveMaxAppPageContent is built from the shared holders on each recomposition and
        // invoked at once with the Scaffold's inner padding, so page content is inset above the
        // bottom bar.
        Scaffold(bottomBar = {
            driveMaxAppBottomBar(
                summaryOwnChrome,
                privateTripOwnChrome,
                effectivePalette,
                page,
                aluminiumEnabled,
                registrationLegalPending,
                themeChoice,
                languageChoice
            )
        }, containerColor = pageBackground, content = { padding -> DriveMaxAppPageContent(
                summaryOwnChrome,
                page,
                privateTripOwnChrome,
                effectivePalette,
                pageBackground,
                pageScrollState,
                access,
                aluminiumEnabled,
                themeChoice,
                authRepository,
                startControlState,
                history,
                pending,
                prefs,
                decisionJson,
                financialRowsPartial,
                historyReloadRevision,
                notice,
                privateTripPresentation,
                savedDriverCost,
                privateAgendaId,
                privateAgendaReceipt,
                costRevision,
                minKm,
                minHour,
                registrationLegalPending,
                backRegistry,
                activity,
                navigation,
                registrationWelcome,
                workdayStore,
                finishAfterWorkday,
                workdayDialog,
                platformChoicePending,
                workdayReturnToTransport,
                notificationPermission,
                manualOffer,
                decisionChoice,
                financialPeriodKind,
                financialPeriodAnchor,
                financialFilterKey,
                selectedSubscriptionMonths,
                adminAllowed,
                authView,
                adminAuthorizationChecking,
                registrationIncomplete,
                adminContentReady,
                manualPending,
                manualSeed,
                capturedBatch,
                costKm,
                readerDiagnostic,
                appearanceAllowed,
                shortcutSectionRequestR361,
                showWelcome,
                languageChoice,
                autoConsent,
                readerSetupHelp,
                overlaySetupHelp,
                result,
                offerSource,
                isDemoSample,
                target,
                fare,
                pickupKm,
                rideKm,
                pickupMin,
                rideMin,
                financialVisitOpen,
                accessRevision,
                copilotAllowed,
                carVoiceOn,
                carVoiceStyle,
                permissionRevision,
                tripSession,
                tripSessionRetry,
                registrationRevision,
                adminValidationUnavailable,
                adminAuthorizationRetry,
                customAccess,
                overlayMode,
                overlayPosition,
                holdSeconds,
                readerStatus,
                greenJingle,
                jingleVolume,
                redJingle,
                modelChoice,
                paletteChoice,
                flashGreen,
                flashYellow,
                flashRed,
                presentationMode,
                showReason,
                summaryMetrics,
                metrics,
            )(padding) })
    }
}
