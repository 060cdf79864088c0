package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun DriverCostBreakdownPanel(
    prefs: SharedPreferences,
    ownerId: String,
    savedManualCostPerKm: Double?,
    onApplyCostPerKm: (Double?) -> Boolean,
) {
    if (ownerId.isBlank()) return
    val context = LocalContext.current
    val isMonthlyDrivemaxUser = context.applicationContext.drivemaxMultiPlatformAppServices()
        .records.currentMembershipPlanKind == DrivemaxMembershipPlanKind.MONTHLY_ACCESS
    val monthlyEntitlementController = rememberDrivemaxDashboardEntitlementController(context.applicationContext)
    val monthlyEntitlementState by monthlyEntitlementController.state.collectAsState()
    val monthlyEntitlementSubject = remember(ownerId) { DrivemaxAppSection.MONTHLY_ENTITLEMENT_HOME }
    // The token survives configuration changes, so each activation gets a higher number than any
    // earlier one and a late dispose cannot release a newer activation.
    var monthlyEntitlementSurfaceToken by rememberSaveable(ownerId) { mutableLongStateOf(0L) }
    var monthlyEntitlementSurfaceActive by remember(ownerId) { mutableStateOf(false) }
    var monthlyEntitlementInitialActivationApplied by remember(ownerId) { mutableStateOf(false) }
    var monthlyEntitlementPublishedResult by remember(ownerId) { mutableStateOf<DrivemaxAppLoadResult.Success<DrivemaxDashboardEntitlement>?>(null) }
    var monthlyEntitlementResolvedAt by remember(ownerId) { mutableLongStateOf(0L) }
    if (isMonthlyDrivemaxUser) {
        // Each (re)activation bumps the token and captures it, and the dispose releases the
        // subject with that captured token only. The initial-activation flag goes false and then
        // true within this effect, so the polling effect below is keyed to start after the first
        // result is applied.
        DisposableEffect(ownerId, monthlyEntitlementController, monthlyEntitlementSubject) {
            monthlyEntitlementSurfaceActive = true
            monthlyEntitlementSurfaceToken += 1L
            val token = monthlyEntitlementSurfaceToken
            monthlyEntitlementInitialActivationApplied = false
            val initialResult = monthlyEntitlementController.activateSubject(monthlyEntitlementSubject)
            // Only a successful initial load is published. Otherwise the previous published result
            // and timestamp stay as they were until a retry succeeds.
            if (initialResult is DrivemaxAppLoadResult.Success<DrivemaxDashboardEntitlement>) {
                monthlyEntitlementPublishedResult = initialResult
                monthlyEntitlementResolvedAt = System.currentTimeMillis()
            }
            monthlyEntitlementInitialActivationApplied = true
            onDispose {
                monthlyEntitlementSurfaceActive = false
                monthlyEntitlementController.releaseSubject(monthlyEntitlementSubject, token)
            }
        }
    } else {
        // Users without the monthly plan clear any published entitlement and release the subject
        // with token 0, as no activation token was ever taken in this branch.
        DisposableEffect(ownerId, monthlyEntitlementController, monthlyEntitlementSubject) {
            monthlyEntitlementPublishedResult = null
            monthlyEntitlementResolvedAt = 0L
            monthlyEntitlementSurfaceActive = false
            monthlyEntitlementInitialActivationApplied = false
            onDispose { monthlyEntitlementController.releaseSubject(monthlyEntitlementSubject, 0L) }
        }
    }
    // Restarts whenever the plan, the activation flag, the token or the active state changes. A
    // new activation therefore cancels the old polling loop and starts a fresh one.
    LaunchedEffect(
        isMonthlyDrivemaxUser,
        monthlyEntitlementInitialActivationApplied,
        monthlyEntitlementSurfaceToken,
        monthlyEntitlementSurfaceActive,
    ) {
        if (!isMonthlyDrivemaxUser || !monthlyEntitlementSurfaceActive || !monthlyEntitlementInitialActivationApplied) {
            return@LaunchedEffect
        }
        // Polls at a fixed interval while the surface is active. The active state is checked again
        // after the delay because the surface may have closed while waiting.
        while (monthlyEntitlementSurfaceActive) {
            delay(monthlyEntitlementRetryDelayMs)
            if (!monthlyEntitlementSurfaceActive) break
            val retryToken = monthlyEntitlementSurfaceToken
            // A null retry result ends polling for this activation.
            val result = monthlyEntitlementController.retry(monthlyEntitlementSubject) ?: break
            // A success that arrives after a newer activation or after the surface closed is
            // dropped, so it cannot overwrite the newer state.
            if (
                result is DrivemaxAppLoadResult.Success<DrivemaxDashboardEntitlement>
                && (monthlyEntitlementSurfaceToken != retryToken || !monthlyEntitlementSurfaceActive)
            ) {
                continue
            }
            // Failed or pending results leave the last published success and its timestamp
            // unchanged.
            if (result is DrivemaxAppLoadResult.Success<DrivemaxDashboardEntitlement>) {
                monthlyEntitlementPublishedResult = result
                monthlyEntitlementResolvedAt = System.currentTimeMillis()
            }
        }
    }
    // The service is rebuilt when the context or the owner changes. All state below is also keyed
    // by the owner, so switching accounts starts from an empty panel.
    val service = remember(context, ownerId) {
        RoomDriverCostBreakdownService(context, ownerId, prefs.getString("user_email", "").orEmpty())
    }
    // Runs once per owner. Pending backend cleanup is attempted before the pending full sync.
    LaunchedEffect(ownerId) {
        service.retryPendingBackendCleanup()
        service.retryPendingFullSyncIfOwnerMatches(ownerId)
    }

    val values = remember(ownerId) { mutableStateMapOf<String, String>() }
    // Both are derived from the entered values on every recomposition, never stored separately.
    val vehicle = CostVehicleOwnership.from(values)
    val covered = DriverCostBreakdownStore.coveredItems(values)
    var rentalPeriod by remember(ownerId) { mutableStateOf("") }
    var financingPeriod by remember(ownerId) { mutableStateOf("") }
    var rentalSchedule by remember(ownerId) { mutableStateOf<List<VehiclePaymentDraftRow>>(emptyList()) }
    var financingSchedule by remember(ownerId) { mutableStateOf<List<VehiclePaymentDraftRow>>(emptyList()) }
    var referenceMonth by remember(ownerId) { mutableStateOf("") }
    var repairDescription by remember(ownerId) { mutableStateOf("") }
    var status by remember(ownerId) { mutableStateOf("") }

    // The breakdown may only be saved while the panel's owner is still the signed-in account.
    fun activeOwner(): Boolean = DrivemaxSession.activeOwnerId() == ownerId

    fun draft() = DriverCostBreakdownStore.draftOf(
        values,
        vehicle,
        covered,
        rentalPeriod,
        financingPeriod,
        rentalSchedule,
        financingSchedule,
        referenceMonth,
        repairDescription,
    )

    // Rented vehicles keep their payments in the rental schedule, the rest in the financing one.
    fun updateRows(rented: Boolean, updated: List<VehiclePaymentDraftRow>) {
        if (rented) {
            rentalSchedule = updated
        } else {
            financingSchedule = updated
        }
        // Any schedule edit clears the last status, so an earlier save message does not describe
        // unsaved rows.
        status = ""
    }

    fun saveBreakdown() {
        // The owner check comes first, so nothing is written for a panel whose account is no
        // longer signed in. An exception thrown while saving is reported the same way as a false
        // result.
        status = if (!activeOwner()) {
            "Sua sess\u00e3o mudou. Entre novamente antes de salvar."
        } else if (runCatching { DriverCostBreakdownStore.save(prefs, ownerId, draft()) }.getOrDefault(false)) {
            "Detalhamento salvo nesta conta e neste aparelho. O custo do sem\u00e1foro foi preservado."
        } else {
            "N\u00e3o foi poss\u00edvel salvar o detalhamento. Tente novamente."
        }
    }
}

@Composable
private fun CostBreakdownGroup(
    title: String,
    initiallyOpen: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val open = rememberCollapsedMenu(title)
    AluminiumCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            RefinedMenu(
                title = title,
                leadingIcon = Icons.Outlined.Calculate,
                expanded = open.value,
                selected = open.value,
                onClick = { open.value = !open.value },
            )
            PreservedCollapsedContent(resetKey = title, visible = open.value) {
                content()
            }
        }
    }
}

@Composable
internal fun CostResult(label: String, value: String) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(1.dp)) {
        AutomaticCalculationLabel(text = label)
        DisplayAmountLine(
            text = value,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

fun costMoney(value: Double, decimals: Int = 2): String {
    return if (decimals == 2) {
        DisplayAmounts.money(value)
    } else {
        // Other precisions use pt-BR currency with at least two and at most `decimals` fraction
        // digits, rounded half up. BigDecimal.valueOf keeps the double's shortest decimal form, so
        // 0.1235 with 3 decimals gives "R$0,124" rather than rounding a binary tail. If decimals
        // is below 2, the minimum drops to match it.
        NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).apply {
            minimumFractionDigits = 2
            maximumFractionDigits = decimals
            roundingMode = RoundingMode.HALF_UP
        }.format(BigDecimal.valueOf(value)).replace("\u00A0", "").replace(" ", "")
    }
}
