package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.LocalDate

// Holds the captured state the page content is built from, and a set of
// helpers that update that state for history, decisions, financial filters and reader consent.
internal class DriveMaxAppPageContent(
    private val summaryOwnChrome: Boolean,
    private val pageDelegate: NativeNavigationState,
    private val privateTripOwnChrome: Boolean,
    private val effectivePalette: String,
    private val pageBackground: Long,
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
    private val privateAgendaIdDelegate: MutableState<String>,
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
    private val workdayDialogDelegate: MutableState<String>,
    private val platformChoicePendingDelegate: MutableState<Boolean>,
    private val workdayReturnToTransportDelegate: MutableState<Boolean>,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val manualOfferDelegate: MutableState<DecisionHistoryEntry?>,
    private val decisionChoiceDelegate: MutableState<String?>,
    private val financialPeriodKindDelegate: MutableState<String>,
    private val financialPeriodAnchorDelegate: MutableState<String>,
    private val financialFilterKeyDelegate: MutableState<String>,
    private val selectedSubscriptionMonthsDelegate: MutableIntState,
    private val adminAllowed: Boolean,
    private val authViewDelegate: MutableState<AuthView>,
    private val adminAuthorizationCheckingDelegate: MutableState<Boolean>,
    private val registrationIncompleteDelegate: MutableState<Boolean>,
    private val adminContentReadyDelegate: MutableState<Boolean>,
    private val manualPendingDelegate: MutableState<AcceptedRide?>,
    private val manualSeedDelegate: MutableState<TripResult?>,
    private val capturedBatchDelegate: MutableState<List<DecisionHistoryEntry>>,
    private val costKmDelegate: MutableState<String>,
    private val readerDiagnosticDelegate: MutableState<String>,
    private val appearanceAllowed: Boolean,
    private val shortcutSectionRequestR361Delegate: MutableState<PageShortcutSectionRequestR361?>,
    private val showWelcomeDelegate: MutableState<Boolean>,
    private val languageChoiceDelegate: MutableState<String>,
    private val autoConsentDelegate: MutableState<Boolean>,
    private val readerSetupHelpDelegate: MutableState<Boolean>,
    private val overlaySetupHelpDelegate: MutableState<Boolean>,
    private val result: TripResult,
    private val offerSourceDelegate: MutableState<String>,
    private val isDemoSampleDelegate: MutableState<Boolean>,
    private val targetDelegate: MutableState<String>,
    private val fareDelegate: MutableState<String>,
    private val pickupKmDelegate: MutableState<String>,
    private val rideKmDelegate: MutableState<String>,
    private val pickupMinDelegate: MutableState<String>,
    private val rideMinDelegate: MutableState<String>,
    private val financialVisitOpenDelegate: MutableState<Boolean>,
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
) : (Any?, Any?, Any?) -> Unit {

    // The helpers take every state holder as a parameter and read nothing from the instance, so
    // each one touches only the state it is given.
    companion object {
        private fun markWelcomeSeen(prefs: SharedPreferences, showWelcomeDelegate: MutableState<Boolean>) {
            // The in-memory flag is cleared first so the welcome hides at once. apply() then
            // persists "welcome_v1_seen" asynchronously, and the write is not awaited.
            showWelcomeDelegate.value = false
            prefs.edit().putBoolean("welcome_v1_seen", true).apply()
        }

        private fun openToday(
            today: LocalDate,
            financialPeriodKindDelegate: MutableState<String>,
            financialPeriodAnchorDelegate: MutableState<String>,
            financialFilterKeyDelegate: MutableState<String>,
            pageDelegate: NativeNavigationState,
            filter: FinancialReportFilter
        ) {
            // The period is a single day. The anchor is stored as LocalDate's ISO form
            // (yyyy-MM-dd) and the filter as its enum constant name, so all three are plain
            // strings.
            financialPeriodKindDelegate.value = "DAY"
            financialPeriodAnchorDelegate.value = today.toString()
            financialFilterKeyDelegate.value = filter.name
            // Navigation is set last, so the history page is reached only after the period and
            // filter it reads are already in place.
            pageDelegate.value = "historico"
        }

        /**
         * Opens history for today showing only accepted entries.
         */
        private fun openAcceptedToday(
            today: LocalDate,
            financialPeriodKindDelegate: MutableState<String>,
            financialPeriodAnchorDelegate: MutableState<String>,
            financialFilterKeyDelegate: MutableState<String>,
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
         * Opens history for today showing only declined entries.
         */
        private fun openDeclinedToday(
            today: LocalDate,
            financialPeriodKindDelegate: MutableState<String>,
            financialPeriodAnchorDelegate: MutableState<String>,
            financialFilterKeyDelegate: MutableState<String>,
            pageDelegate: NativeNavigationState
        ) = openToday(
            today,
            financialPeriodKindDelegate,
            financialPeriodAnchorDelegate,
            financialFilterKeyDelegate,
            pageDelegate,
            FinancialReportFilter.DECLINED
        )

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
            // The revision is bumped before the reload, so a change is signalled even when the
            // JSON read back equals the value already held.
            historyReloadRevisionDelegate.intValue += 1
            // Decisions are read for the signed-in user from the "offer_decisions" store. This
            // replaces the cached JSON outright rather than merging into it.
            decisionJsonDelegate.value = DriverHistoryStore.read(
                prefs,
                "offer_decisions",
                access.userId
            )
            // A non-null manual offer means the ride came from an offer, so the notice calls it an
            // accepted offer and the user returns to the decisions page. Otherwise it was a plain
            // ride and the user lands on history. The manual offer itself is left as it is here.
            if (manualOfferDelegate.value != null) {
                noticeDelegate.value = "Oferta contabilizada como aceita."
                decisionChoiceDelegate.value = null
                pageDelegate.value = "decisoes"
            } else {
                noticeDelegate.value = "Corrida registrada."
                pageDelegate.value = "historico"
            }
        }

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
            historyReloadRevisionDelegate.intValue += 1
            decisionJsonDelegate.value = DriverHistoryStore.read(
                prefs,
                "offer_decisions",
                access.userId
            )
            // An added count of 0 (or below) means every selected offer was already recorded, so
            // the notice says nothing was duplicated. With added = 3 the English notice reads "3
            // offer(s) recorded as accepted, without confirming receipt of payment."
            noticeDelegate.value = if (added > 0) {
                localized(
                    languageChoiceDelegate,
                    "$added oferta(s) contabilizada(s) como aceita(s), sem confirmar recebimento.",
                    "$added offer(s) recorded as accepted, without confirming receipt of payment."
                )
            } else {
                localized(
                    languageChoiceDelegate,
                    "Seleção já contabilizada. Nenhum aceite foi duplicado.",
                    "Selection already recorded. No acceptance was duplicated."
                )
            }
            // Clearing the choice before switching pages means the decisions page opens with no
            // offer selected.
            decisionChoiceDelegate.value = null
            pageDelegate.value = "decisoes"
        }

        /**
         * Same reload as in the record helpers, but the owner is passed in, so any report owner
         * can be reloaded, not only access.userId.
         */
        private fun reloadDecisions(
            prefs: SharedPreferences,
            reportOwner: String,
            historyReloadRevisionDelegate: MutableIntState,
            decisionJsonDelegate: MutableState<String>
        ) {
            // Bumped first for the same reason as in the record helpers: a reload stays visible
            // even if the stored JSON has not changed.
            historyReloadRevisionDelegate.intValue += 1
            decisionJsonDelegate.value = DriverHistoryStore.read(
                prefs,
                "offer_decisions",
                reportOwner
            )
        }

        private fun checkReaderConsent(
            prefs: SharedPreferences,
            autoConsentDelegate: MutableState<Boolean>,
            readerSetupHelpDelegate: MutableState<Boolean>
        ) {
            // Reader setup help opens only when both the read and OCR consents are stored as true.
            // A missing key counts as false, so if either is absent the consent prompt opens
            // instead. Exactly one of the two flags is set.
            val hasConsent = prefs.getBoolean("auto_read_consent", false) &&
                prefs.getBoolean("auto_ocr_consent", false)
            if (hasConsent) {
                readerSetupHelpDelegate.value = true
            } else {
                autoConsentDelegate.value = true
            }
        }
    }

}
