package br.com.calvizo.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * A missing field is passed as an empty string, so absent and blank fields parse the same way.
 */
private fun number(values: SnapshotStateMap<String, String>, name: String): Double? = DriverCostBreakdownRules.number(values[name] ?: "")

/**
 * Coverage counts only for rented vehicles; for any other ownership, entries in covered are
 * ignored.
 */
private fun isCovered(vehicle: CostVehicleOwnership, covered: Set<RentalCoveredCost>, item: RentalCoveredCost) =
    vehicle == CostVehicleOwnership.RENTED && item in covered

/**
 * Reads the current access on every call rather than caching it.
 */
private fun activeOwner(ownerId: String?): Boolean = EffectiveAccessRuntime.current().userId == ownerId

/**
 * valueOf throws IllegalArgumentException unless each period string exactly matches a
 * VehiclePaymentPeriod constant name. toMap copies the fields, so later edits to values don't
 * change a built draft.
 */
private fun draft(
    values: SnapshotStateMap<String, String>,
    vehicle: CostVehicleOwnership,
    covered: Set<RentalCoveredCost>,
    rentalPeriod: MutableState<String>,
    financingPeriod: MutableState<String>,
    rentalSchedule: MutableState<List<VehiclePaymentDraftRow>>,
    financingSchedule: MutableState<List<VehiclePaymentDraftRow>>,
    referenceMonth: MutableState<String>,
    repairDescription: MutableState<String>,
) = DriverCostBreakdownDraft(
    values.toMap(),
    vehicle,
    covered,
    VehiclePaymentPeriod.valueOf(rentalPeriod.value),
    VehiclePaymentPeriod.valueOf(financingPeriod.value),
    rentalSchedule.value,
    financingSchedule.value,
    referenceMonth.value,
    repairDescription.value,
)

// Hour fields use the hours format; every other field takes its format from the label.
@Composable
private fun Field(values: SnapshotStateMap<String, String>, status: MutableState<String>, label: String, name: String, enabled: Boolean = true) { val value = values[name].orEmpty(); val format = if (name in setOf("worked", "driven")) RefinedNumberFormat.HOURS else NumericFieldRulesR345.format(label); CriteriaHelpInput(label, value, remember(values, name) { { new: String -> values[name] = new; status.value = "" } }, name, enabled = enabled, numberFormat = format) }

// Shows a per-km preview of a cost; a zero amount needs no interval unless needsInterval is set.
@Composable
private fun PartialRate(values: SnapshotStateMap<String, String>, label: String, amountName: String, intervalName: String, included: Boolean = false, needsInterval: Boolean = false) { if (included) return; val amount = number(values, amountName) ?: return; val interval = number(values, intervalName); val perKm = when { amount == 0.0 && !needsInterval -> 0.0; interval != null && interval > 0.0 -> amount / interval; else -> return }; if (perKm.isFinite() && perKm in 0.0..1_000_000_000.0) CostResult("Prévia · $label por km", "${costMoney(perKm, 4)}/Km") }

/**
 * The checkbox appears only for rented vehicles. distinct keeps a name from being added twice, and
 * removal drops its first occurrence. Any toggle clears the status message.
 */
@Composable
private fun Included(vehicle: CostVehicleOwnership, covered: Set<RentalCoveredCost>, coveredNames: MutableState<List<String>>, status: MutableState<String>, item: RentalCoveredCost, label: String) { if (vehicle == CostVehicleOwnership.RENTED) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Checkbox(item in covered, remember(coveredNames, item) { { on: Boolean -> val list = coveredNames.value; coveredNames.value = if (on) (list + item.name).distinct() else list - item.name; status.value = "" } }); Text("$label incluído no aluguel", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall) } }
