/*
 * Provides the input and result pieces of the private trip panels and of the R354 trip flow. The
 * R354 fields read their value and error from a DraftR354 by key. They never change it themselves:
 * every edit or picked date becomes a Change event, and emitTripEvent drops it while the draft is
 * busy. PrivateTripDetailedPanel keeps its own saveable text states, seeded from a
 * PrivateTripQuote. On each recomposition it parses those states into a PrivateTripInput and
 * computes a result with PrivateTripRules. It shows the totals and cost breakdown, saves the raw
 * texts as a quote and records a receipt once. tripFlowColorsR354 maps the app theme onto the
 * flow's palette.
 */
package br.com.calvizo.app

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID

// Form pieces shared by the private trip panels and the R354 trip flow.

object AppStrings {
    // Prices are in reais in both languages; the "R$" mark also selects the money format of the
    // numeric fields.
    fun currencyNumberLabel(language: String): String = "R$"
}

// Numeric text field of the private trip panels; the text stays raw and is parsed by the rules.
@Composable
fun PrivateTripNumber(
    label: String,
    value: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    supportingText: String? = null,
    placeholder: String? = null,
    onValueChange: (String) -> Unit,
) {
    // The decimal keyboard only changes the on-screen keys; any typed or pasted text still reaches
    // onValueChange unchanged.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        supportingText = supportingText?.let { { Text(it) } },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}

// One labelled figure of a trip result.
@Composable
fun TripResultCell(label: String, value: String, modifier: Modifier = Modifier) {
    // The label sits above the value, in a smaller style.
    Column(modifier) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        Text(value, style = MaterialTheme.typography.titleMedium)
    }
}

// Hands an event of the captured draft to the flow; nothing is sent while an operation runs.
internal fun emitTripEvent(draft: DraftR354, onEvent: (TripFlowEventR354) -> Unit, event: TripFlowEventR354) {
    // Dialog callbacks that fire later also go through here and are checked against the same
    // captured draft.
    if (!draft.busy) onEvent(event)
}

// Numeric field of the trip flow bound to one draft key; edits go out as Change events.
@Composable
internal fun TripFieldR354(
    draft: DraftR354,
    key: String,
    label: String,
    colors: TripFlowColorsR354,
    en: Boolean,
    format: RefinedNumberFormat,
    suffix: String = "",
    prefix: String = "",
    modifier: Modifier = Modifier,
    emit: (TripFlowEventR354) -> Unit,
) {
    val value = draft.field(key)
    val error = draft.errors[key]
    // The check icon appears only when tripFieldFilledR358 reports the field as filled, given its
    // key, value and whether it has an error.
    val filled = tripFieldFilledR358(key, value, true, error != null)
    // HOURS fields get a decimal keyboard and every other format a plain number keyboard; the
    // field is disabled while the draft is busy.
    OutlinedTextField(
        value = value,
        onValueChange = { emitTripEvent(draft, emit, TripFlowEventR354.Change(key, it)) },
        modifier = modifier.testTag("trip-field-$key"),
        label = { Text(tripCaptionR358(label)) },
        prefix = prefix.takeIf { it.isNotEmpty() }?.let { { Text(it) } },
        suffix = suffix.takeIf { it.isNotEmpty() }?.let { { Text(it) } },
        trailingIcon = if (filled) { { Icon(Icons.Default.Check, localized(en, "$label preenchido", "$label filled"), Modifier.size(18.dp), tint = colors.blue) } } else null,
        supportingText = error?.let { { Text(it) } },
        isError = error != null,
        enabled = !draft.busy,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (format == RefinedNumberFormat.HOURS) KeyboardType.Decimal else KeyboardType.Number),
        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = colors.ink, unfocusedTextColor = colors.ink, focusedBorderColor = colors.accent, unfocusedBorderColor = colors.line),
    )
}

// Text field of the trip flow (trip and customer).
@Composable
internal fun TripTextFieldR354(draft: DraftR354, key: String, label: String, colors: TripFlowColorsR354, emit: (TripFlowEventR354) -> Unit) {
    val error = draft.errors[key]
    // Not single-line, so trip and customer text can wrap.
    OutlinedTextField(
        value = draft.field(key),
        onValueChange = { emitTripEvent(draft, emit, TripFlowEventR354.Change(key, it)) },
        modifier = Modifier.fillMaxWidth().testTag("trip-field-$key"),
        label = { Text(label) },
        supportingText = error?.let { { Text(it) } },
        isError = error != null,
        enabled = !draft.busy,
        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = colors.ink, unfocusedTextColor = colors.ink, focusedBorderColor = colors.accent, unfocusedBorderColor = colors.line),
    )
}

// Date (ISO yyyy-MM-dd) or time (HH:mm) of the trip, picked with the platform dialogs.
@Composable
internal fun TripDateTimeR354(
    draft: DraftR354,
    key: String,
    label: String,
    time: Boolean,
    colors: TripFlowColorsR354,
    modifier: Modifier = Modifier,
    emit: (TripFlowEventR354) -> Unit,
) {
    val context = LocalContext.current
    val value = draft.field(key)
    OutlinedButton(
        onClick = {
            if (time) {
                // A blank or unparseable value opens the dialog at the current time instead of
                // failing.
                val initial = runCatching { LocalTime.parse(value) }.getOrElse { LocalTime.now() }
                // The 24-hour dialog gives hour and minute; LocalTime.toString writes 9:05 as
                // "09:05".
                TimePickerDialog(context, { _, hour, minute ->
                    emitTripEvent(draft, emit, TripFlowEventR354.Change(key, LocalTime.of(hour, minute).toString()))
                }, initial.hour, initial.minute, true).show()
            } else {
                // A blank or unparseable value opens the dialog at today's date.
                val initial = runCatching { LocalDate.parse(value) }.getOrElse { LocalDate.now() }
                // The platform dialog counts months 0–11 while LocalDate counts 1–12: March
                // arrives as 2 and is stored as 3, and the initial month is lowered by one going
                // in.
                DatePickerDialog(context, { _, year, monthZeroBased, day ->
                    emitTripEvent(draft, emit, TripFlowEventR354.Change(key, LocalDate.of(year, monthZeroBased + 1, day).toString()))
                }, initial.year, initial.monthValue - 1, initial.dayOfMonth).show()
            }
        },
        modifier = modifier.testTag("trip-field-$key"),
        enabled = !draft.busy,
    ) {
        Column {
            Text(label, style = MaterialTheme.typography.labelSmall, color = colors.muted)
            // A dash stands in for an empty value.
            Text(value.ifBlank { "—" }, color = colors.ink)
            draft.errors[key]?.let { Text(it, color = colors.red, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

// Private trip priced by plan: ride, pickup, waiting and optional empty return, tolls and
// expenses, against the driver's cost basis (or cost per km).
@Composable
fun PrivateTripDetailedPanel(
    criteria: DriverCriteria,
    basis: PrivateTripCostBasis?,
    onOpenCriteria: (() -> Unit)? = null,
    seed: PrivateTripQuote? = null,
    onSaveQuote: ((String, Map<String, String>, Double?, Double?, Double?, Double?, Double?) -> Unit)? = null,
    onReceiptConfirmed: ((PrivateTripReceipt) -> Unit)? = null,
) {
    // Gives empty text when there is no seed or the key is missing.
    fun seeded(key: String) = seed?.fields?.get(key).orEmpty()
    // rememberSaveable runs each initializer once, so a later change of seed does not overwrite
    // what was typed.
    val service = rememberSaveable { mutableStateOf(seeded("service")) }
    val customer = rememberSaveable { mutableStateOf(seeded("customer")) }
    val ride = rememberSaveable { mutableStateOf(seeded("ride")) }
    val outward = rememberSaveable { mutableStateOf(seeded("outward")) }
    val pickup = rememberSaveable { mutableStateOf(seeded("pickup")) }
    val waiting = rememberSaveable { mutableStateOf(seeded("waiting")) }
    val returnDistance = rememberSaveable { mutableStateOf(seeded("returnDistance")) }
    val returning = rememberSaveable { mutableStateOf(seeded("returning")) }
    // Only the exact text "true" turns the switch on, matching the toString written on save.
    val emptyReturn = rememberSaveable { mutableStateOf(seeded("emptyReturn") == "true") }
    val tolls = rememberSaveable { mutableStateOf(seeded("tolls")) }
    val extras = rememberSaveable { mutableStateOf(seeded("extras")) }
    val override = rememberSaveable { mutableStateOf(seeded("override")) }
    // Neither seeded nor saved in the quote; it only feeds the target line of the breakdown.
    val desiredHourlyPay = rememberSaveable { mutableStateOf("") }
    // Plain remember, so the error text is lost when the activity is recreated, while the fields
    // and recorded survive.
    val error = remember { mutableStateOf("") }
    val recorded = rememberSaveable { mutableStateOf(false) }
    // A basis that is not valid is treated as absent, which picks the per-km formula.
    val costBasis = basis?.takeIf { it.isValid }
    // Blank optional fields count as zero; a filled field that does not parse gives no result.
    fun optional(text: String, blank: Double?): Double? = if (text.isBlank()) blank else PrivateTripRules.number(text)
    // Ride distance and outward time are required: if either is blank or does not parse, input is
    // null.
    val input = run {
        val rideKm = PrivateTripRules.number(ride.value)
        val outwardMinutes = PrivateTripRules.number(outward.value)
        val pickupKm = optional(pickup.value, 0.0)
        val waitingMinutes = optional(waiting.value, 0.0)
        val tollsValue = optional(tolls.value, 0.0)
        val extrasValue = optional(extras.value, 0.0)
        // Blank means no return distance; filled text that does not parse becomes NaN, so the
        // input still exists and the calculation receives NaN.
        val returnKm = if (returnDistance.value.isBlank()) null else PrivateTripRules.number(returnDistance.value) ?: Double.NaN
        val returnMinutes = if (returning.value.isBlank()) null else PrivateTripRules.number(returning.value) ?: Double.NaN
        if (rideKm == null || outwardMinutes == null || pickupKm == null || waitingMinutes == null || tollsValue == null || extrasValue == null) null
        else PrivateTripInput(rideKm, pickupKm, emptyReturn.value, outwardMinutes, waitingMinutes, returnMinutes, tollsValue, extrasValue, returnKm)
    }
    // A blank override gives null, which lets the calculation price the trip itself.
    val finalPrice = optional(override.value, null)
    // If the override is filled but does not parse, there is no result at all rather than a
    // computed price the user did not ask for.
    val result = input?.takeIf { override.value.isBlank() || finalPrice != null }?.let { PrivateTripRules.calculate(it, criteria, finalPrice, costBasis) }
    Column {
        Text("Sua Viagem · por plano", style = MaterialTheme.typography.headlineSmall)
        // Service text is cut to 300 characters and customer text to 120.
        OutlinedTextField(service.value, { service.value = it.take(300) }, Modifier.fillMaxWidth(), label = { Text("Serviço ou trajeto") })
        OutlinedTextField(customer.value, { customer.value = it.take(120) }, Modifier.fillMaxWidth(), label = { Text("Cliente") }, singleLine = true)
        // Each field gets half of the row's width.
        Row { PrivateTripRideNumber(ride)(Modifier.weight(1f)); PrivateTripOutwardNumber(outward)(Modifier.weight(1f)) }
        with(PrivateTripDetailedFields(pickup, waiting, returnDistance, returning, emptyReturn)) { Content() }
        with(TollsAndExpensesFields(tolls, extras)) { Content() }
        PrivateTripNumber("Valor manual · R$", override.value, supportingText = "Opcional: substitui a referência calculada") { override.value = it }
        // Only a hint: a result is still calculated when no valid basis exists and the per-km cost
        // is not configured.
        if (costBasis == null && !criteria.costConfigured) {
            Text("Confirme seu custo por km em Critérios de rentabilidade para calcular a viagem.", style = MaterialTheme.typography.bodySmall)
            if (onOpenCriteria != null) DriveMaxOutlinedButton(onClick = onOpenCriteria, modifier = Modifier.fillMaxWidth()) { Text("Preencher custos") }
        }
        // The totals and the breakdown are shown only when a result exists.
        if (result != null) {
            Row {
                PrivateTripDetailedPanelTotalKmCell(result, Modifier.weight(1f))
                PrivateTripDetailedPanelTotalTimeCell(result, Modifier.weight(1f))
            }
            Text("Valor da viagem · ${DisplayAmounts.money(result.finalPrice)}", style = MaterialTheme.typography.headlineMedium)
            PrivateTripDetailedPanelCostBreakdown(result, costBasis, criteria, desiredHourlyPay)
        }
        if (onSaveQuote != null) {
            DriveMaxButton(
                onClick = {
                    if (result == null || service.value.isBlank()) {
                        error.value = "Informe serviço, percurso e tempo antes de salvar."
                    } else {
                        // The quote stores the raw field texts under the keys seeded() reads, so
                        // reopening it refills every field as typed.
                        onSaveQuote(
                            "plan",
                            mapOf(
                                "service" to service.value, "customer" to customer.value, "ride" to ride.value,
                                "outward" to outward.value, "pickup" to pickup.value, "waiting" to waiting.value,
                                "returnDistance" to returnDistance.value, "returning" to returning.value,
                                "emptyReturn" to emptyReturn.value.toString(), "tolls" to tolls.value,
                                "extras" to extras.value, "override" to override.value,
                            ),
                            result.totalKm, result.totalMinutes, result.finalPrice,
                            if (seed != null) seed.costPerKm else costBasis?.variablePerKm ?: criteria.costPerKm.takeIf { criteria.costConfigured },
                            if (seed != null) seed.costPerHour else costBasis?.let { it.fixedPerMonth / it.workedHoursPerMonth },
                        )
                        // Cleared only after onSaveQuote returns.
                        error.value = ""
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Salvar orçamento") }
        }
        // Offered only once a result exists; each tap builds a receipt with a new random id and
        // the current time.
        if (result != null && onReceiptConfirmed != null) {
            DriveMaxOutlinedButton(
                onClick = {
                    runCatching { onReceiptConfirmed(PrivateTripReceipt(UUID.randomUUID().toString(), System.currentTimeMillis(), result)) }
                        .onSuccess { recorded.value = true; error.value = "" }
                        .onFailure { error.value = "Não foi possível lançar nas Finanças. Tente novamente." }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !recorded.value,
            ) { Text(if (recorded.value) "Lançado nas Finanças" else "Recebido · lançar nas Finanças") }
        }
        // A single error line serves both the save button and the receipt button.
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
    }
}

// Palette of the trip flow, taken from the app theme.
@Composable
internal fun tripFlowColorsR354(): TripFlowColorsR354 {
    val scheme = MaterialTheme.colorScheme
    // Most colors follow the theme's scheme, but green, red and blue are fixed values that do not
    // change with the scheme.
    return TripFlowColorsR354(
        background = scheme.background, surface = scheme.surface, ink = scheme.onSurface,
        muted = scheme.onSurfaceVariant, line = scheme.outline, field = scheme.surfaceVariant,
        soft = scheme.secondaryContainer, green = Color(0xFF18864B), red = Color(0xFFC33735), blue = Color(0xFF1976D2),
    )
}
