/*
 * Renders the route-planning panel, whose text fields read and write MutableState objects owned by
 * the caller, so every edit is visible to the caller at once. The local calculate() checks the
 * distance and the cost per km, then runs RouteCostRules.estimate inside runCatching, and only
 * sets the notice and calculated flags from the outcome; the estimate card instead shows the
 * result parameter. The local openRoute() hands "origin -> destination" to the caller and shows
 * whatever text comes back as the notice. Editing origin or destination also clears distance,
 * minutes and tolls, and the shortcut bar reuses calculate, openRoute and a focus jump to the
 * origin field.
 */
package br.com.calvizo.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The opt-in is needed for the bringIntoViewRequester modifier; originFocus and routeTop must be
 * attached through the origin field before the "route" shortcut can scroll to it or focus it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun RoutePlanningPanelContent(
    origin: MutableState<String>,
    destination: MutableState<String>,
    distance: MutableState<String>,
    minutes: MutableState<String>,
    consumption: MutableState<String>,
    fuelPrice: MutableState<String>,
    tolls: MutableState<String>,
    result: RouteCostRules.Estimate?,
    costPerKm: Double,
    english: Boolean,
    calculated: MutableState<Boolean>,
    notice: MutableState<String?>,
    originFocus: FocusRequester,
    routeTop: BringIntoViewRequester,
    shortcutScope: CoroutineScope,
    onOpenRoute: (String) -> String?,
    onDismiss: () -> Unit,
    location: @Composable () -> Unit = {},
) {
    // Remembered so the scroll position survives recomposition of the capped, scrollable column
    // below.
    val scrollState = rememberScrollState()
    // The value that estimate returns is not kept here; success only clears notice and sets
    // calculated to true, and failure sets a review message.
    fun calculate() {
        // The return inside run leaves calculate itself, because run is inline; for example, "" or
        // "abc" gives null and stops here, while "12,5" gives 12.5.
        val distanceKm = distance.value.toRouteNumber()
            ?: run {
                notice.value = "Informe a distância estimada."
                calculated.value = false
                return
            }
        // Zero or a negative cost per km stops the calculation before estimate runs, even when the
        // distance is valid.
        if (costPerKm <= 0.0) {
            notice.value = "Defina seu custo por KM em Configurações antes de calcular"
            calculated.value = false
            return
        }
        // The optional fields go in as null when they are blank or cannot be parsed, and any
        // exception thrown by estimate becomes the failure branch.
        runCatching {
            RouteCostRules.estimate(
                distanceKm = distanceKm,
                minutes = minutes.value.toRouteNumber(),
                kmPerLiter = consumption.value.toRouteNumber(),
                fuelPricePerLiter = fuelPrice.value.toRouteNumber(),
                tolls = tolls.value.toRouteNumber(),
                costPerKm = costPerKm,
            )
        }.onSuccess {
            notice.value = null
            calculated.value = true
        }.onFailure {
            notice.value = "Revise distância, consumo, preço do combustível e pedágios."
            calculated.value = false
        }
    }

    // Hands the typed route to the caller; the caller decides which navigator receives it.
    fun openRoute() {
        // Trimming means text made only of spaces counts as empty and gives the prompt instead of
        // calling onOpenRoute.
        val from = origin.value.trim()
        val to = destination.value.trim()
        // The callback's return value becomes the notice, so null clears it and a String is shown
        // as an error; for example, "Recife" and "Olinda" are sent as "Recife -> Olinda".
        notice.value = if (from.isEmpty() || to.isEmpty()) {
            "Informe a origem e o destino para abrir a navegação."
        } else {
            onOpenRoute("$from -> $to")
        }
    }

    // heightIn caps the panel at 680dp and verticalScroll scrolls whatever is beyond that;
    // imePadding comes before verticalScroll, so the keyboard inset shrinks the scroll viewport
    // instead of being added as scrollable content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 680.dp)
            .imePadding()
            .padding(16.dp)
            .verticalScroll(scrollState)
            .testTag("route_planning_scroll"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            CompactLabelR349(
                label = "Planejar rota",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
            TextButton(onClick = onDismiss) { Text("Fechar") }
        }
        // Slot for caller-supplied location content, empty by default.
        location()

        // A new origin clears distance, minutes and tolls along with the notice and calculated
        // flag, while consumption and fuel price are left as they are.
        OutlinedTextField(
            value = origin.value,
            onValueChange = {
                origin.value = it
                notice.value = null
                calculated.value = false
                distance.value = ""
                minutes.value = ""
                tolls.value = ""
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(originFocus)
                .bringIntoViewRequester(routeTop)
                .testTag("route_origin"),
            label = { Text("Origem manual") },
            singleLine = true,
        )
        // Same reset as the origin field, but without a focus or bring-into-view target.
        OutlinedTextField(
            value = destination.value,
            onValueChange = {
                destination.value = it
                notice.value = null
                calculated.value = false
                distance.value = ""
                minutes.value = ""
                tolls.value = ""
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("route_destination"),
            label = { Text("Destino manual") },
            singleLine = true,
        )
        Button(
            onClick = ::openRoute,
            modifier = Modifier.fillMaxWidth().testTag("route_open"),
        ) { Text("Abrir navegação") }
        Text(
            "Origem e destino serão enviados ao navegador escolhido somente ao tocar no botão.",
            style = MaterialTheme.typography.bodySmall,
        )

        HorizontalDivider()
        CompactLabelR349(
            "Estimativa informada",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Text(
            "Consulte a rota e informe os valores abaixo. O DriveMax não importa os dados do Google Maps.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Editing a number only resets calculated; any current notice stays until calculate or
        // openRoute runs again.
        RouteNumberField("Distância (km)", distance.value, "route_distance") {
            distance.value = it
            calculated.value = false
        }
        RouteNumberField("Tempo (min, opcional)", minutes.value, "route_minutes") {
            minutes.value = it
            calculated.value = false
        }
        // Any finite rate is displayed, including zero or a negative value that calculate will
        // still reject; the label follows the english parameter, but the supporting text follows
        // LocalAppLanguage.
        if (costPerKm.isFinite()) WalletValueR342(
            label = if (english) "Operating cost / km" else "Custo operacional / km",
            value = RouteDisplayR349.rate(costPerKm, english),
            supporting = if (LocalAppLanguage.current == "en") "Operating cost per km entered by you." else "Custo operacional por km informado por você.",
            english = LocalAppLanguage.current == "en",
        ) else Text(
            "Defina seu custo por KM em Configurações antes de calcular",
            style = MaterialTheme.typography.bodyMedium,
        )
        RouteNumberField("Consumo (km/l, opcional)", consumption.value, "route_consumption") {
            consumption.value = it
            calculated.value = false
        }
        RouteNumberField("Preço do litro (R$, opcional)", fuelPrice.value, "route_fuel_price") {
            fuelPrice.value = it
            calculated.value = false
        }
        RouteNumberField("Pedágios (R$; 0 se não houver)", tolls.value, "route_tolls") {
            tolls.value = it
            calculated.value = false
        }
        Button(onClick = ::calculate, modifier = Modifier.fillMaxWidth().testTag("route_calculate")) {
            Text("Calcular rota")
        }
        // Shown in the error color for both validation messages and the text returned by
        // onOpenRoute.
        notice.value?.let { Text(it, modifier = Modifier.testTag("route_notice"), color = MaterialTheme.colorScheme.error) }
        // The card depends only on the result parameter being non-null, not on the calculated
        // flag.
        if (result != null) Card(Modifier.fillMaxWidth().testTag("route_estimate")) {
            RouteEstimateContent(result, english)
        }
        // Scrolls the origin field into view, waits one frame so the scroll and layout can settle,
        // then asks for focus; runCatching absorbs the exception requestFocus throws when the
        // requester is not attached.
        val routeShortcutAction = PageShortcutActionR361(
            id = "route",
            title = if (english) "Plan route" else "Planejar rota",
            icon = Icons.Outlined.Route,
            onClick = {
                shortcutScope.launch {
                    routeTop.bringIntoView()
                    withFrameNanos {}
                    runCatching { originFocus.requestFocus() }
                }
            },
        )
        // Does the same as the "Calcular rota" button, including its validation notices.
        val estimateShortcutAction = PageShortcutActionR361(
            id = "estimate",
            title = if (english) "Estimate cost" else "Estimar custo",
            icon = Icons.Outlined.Calculate,
            onClick = ::calculate,
        )
        val navigationShortcutAction = PageShortcutActionR361(
            id = "navigate",
            title = if (english) "Open navigation" else "Abrir navegação",
            icon = Icons.Outlined.Navigation,
            onClick = ::openRoute,
        )
        val routeShortcuts = listOf(routeShortcutAction, estimateShortcutAction, navigationShortcutAction)
        // The scope key combines a fixed prefix with LocalMenuOwner, so the same actions under
        // different owners get different keys.
        PageShortcutR361(
            actions = routeShortcuts,
            label = if (english) "Navigation actions" else "Ações de navegação",
            scopeKey = "route-planning:${LocalMenuOwner.current}",
        )
        Text(
            "Rotas automáticas dentro do mapa e localização de pedágios ainda não estão integradas.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The decimal keyboard is only a hint and the text is not filtered, so parsing is left to
 * toRouteNumber.
 */
@Composable
private fun RouteNumberField(
    label: String,
    value: String,
    tag: String,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}

/**
 * Lays out one estimate as labelled values, choosing English or Portuguese text from the english
 * flag.
 */
@Composable
private fun RouteEstimateContent(value: RouteCostRules.Estimate, english: Boolean) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CompactLabelR349(
            if (english) "Cost estimate" else "Estimativa de custo",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // A null fuelCost shows a prompt in the value slot instead of an amount.
        WalletValueR342(
            if (english) "Estimated fuel" else "Combustível estimado",
            value.fuelCost?.let { RouteDisplayR349.currency(it, english) }
                ?: if (english) "Enter consumption and price" else "Informe consumo e preço",
        )
        // Extra hint shown when the estimate reports that consumption or price is missing.
        if (value.needsConsumptionOrPrice) Text(
            if (english) "Enter consumption and price to estimate fuel." else "Informe consumo e preço para estimar o combustível.",
            style = MaterialTheme.typography.bodySmall,
        )
        WalletValueR342(
            if (english) "Total costs" else "Total de custos",
            RouteDisplayR349.currency(value.totalCost, english),
        )
        // The per-km rate is the only value drawn emphasized.
        WalletValueR342(
            if (english) "Cost per km" else "Custo por km",
            RouteDisplayR349.rate(value.costPerKm, english),
            emphasized = true,
        )
        Text(
            if (english) "Estimate based on routes provided by third-party navigation apps. DriveMax does not collect, store, or administer addresses, maps, traffic, or navigation data." else "Estimativa baseada nas rotas disponibilizadas por aplicativos de navegação de terceiros. O DriveMax não coleta, armazena ou administra endereços, mapas, tráfego ou dados de navegação.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// Accepts both "12,5" and "12.5".
private fun String.toRouteNumber(): Double? = trim().replace(',', '.').toDoubleOrNull()
