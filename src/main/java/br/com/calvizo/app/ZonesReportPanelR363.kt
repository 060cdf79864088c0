package br.com.calvizo.app

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

private fun zonesPreferencesStoreR363(context: Context, owner: String, allowed: () -> Boolean) =
    ZonesPreferencesStoreR363(context.getSharedPreferences("drivemax", Context.MODE_PRIVATE), owner, allowed)

/**
 * Builds the zones report of the snapshot's period with the given preferences and, when includeMap
 * is set, puts the rendered map into the document. A map that cannot be rendered leaves the
 * document's own placeholder in place.
 */
internal suspend fun zonesReportDocumentR363(
    context: Context,
    snapshot: ReportFinancialSnapshotR363,
    preferences: ZonesPreferencesR363,
    includeMap: Boolean
): ReportDocumentR363 {
    val (report, document) = withContext(Dispatchers.IO) {
        val input = ZonesHistoryAdapterR363.fromFinancial(snapshot, preferences)
        val report = ZonesReportR363.build(input, preferences, System.currentTimeMillis(), reposition = preferences.reposition)
        val filterLabel = "Origem: " + (snapshot.provider?.let(ReportPresentationR363::provider) ?: "Todas") +
            " · Evento: " + (snapshot.event?.let { ReportPresentationR363.event(ReportEventKindR363.valueOf(it)) } ?: "Todos")
        report to ZonesReportDocumentR363.build(report, snapshot.range, filterLabel)
    }
    if (!includeMap || report.viewport == null) return document
    val map = suspendCancellableCoroutine { continuation ->
        val cancel = ZonesMapSnapshotR363.render(context, report) { continuation.resume(it) }
        continuation.invokeOnCancellation { cancel() }
    }
    val bitmap = map.bitmap ?: return document
    val png = withContext(Dispatchers.IO) {
        ByteArrayOutputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); out.toByteArray() }
    }
    return document.copy(
        mapImageDataUri = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP),
        mapDescription = "Mapa das zonas · ${map.attribution}"
    )
}

/**
 * Prepares the zones report for the selected snapshot with the stored zone preferences and hands
 * the finished document to onDocument. Nothing is handed on once access has changed.
 */
@Composable
internal fun ZonesReportPanelR363(
    owner: String,
    snapshot: ReportFinancialSnapshotR363,
    allowed: () -> Boolean,
    includeMap: Boolean,
    onDocument: (ReportDocumentR363) -> Unit
) {
    val context = LocalContext.current
    val latestAllowed = rememberUpdatedState(allowed)
    val latestOnDocument = rememberUpdatedState(onDocument)
    var error by remember(owner, snapshot) { mutableStateOf<String?>(null) }
    LaunchedEffect(owner, snapshot, includeMap) {
        val document = try {
            val stored = withContext(Dispatchers.IO) { zonesPreferencesStoreR363(context, owner) { latestAllowed.value() }.snapshot() }
            val preferences = stored.data
            if (!stored.ok || preferences == null) { error = "Não foi possível abrir as preferências de zonas."; return@LaunchedEffect }
            zonesReportDocumentR363(context, snapshot, preferences, includeMap)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            error = "Não foi possível preparar o relatório de zonas sem perder informações."
            return@LaunchedEffect
        }
        if (latestAllowed.value()) latestOnDocument.value(document)
        else error = "Sua sessão ou acesso mudou. Reabra os relatórios."
    }
    error?.let { Text(it, Modifier.padding(16.dp).testTag("zones-report-error-r363"), color = MaterialTheme.colorScheme.error) }
}

/**
 * The zones report's settings: learning window, hour band and the chosen zones, saved in the
 * owner's zone preferences, plus a preview of the report with the options shown.
 */
@Composable
internal fun ZoneSettingsDialogR363(
    owner: String,
    snapshot: ReportFinancialSnapshotR363,
    allowed: () -> Boolean,
    onNavigate: ((String) -> Unit)?,
    onClose: () -> Unit,
    onPreview: (ReportDocumentR363) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val latestAllowed = rememberUpdatedState(allowed)
    val store = remember(owner) { zonesPreferencesStoreR363(context, owner) { latestAllowed.value() } }
    var stored by remember(owner) { mutableStateOf<ZonesPreferencesStoreR363.Snapshot?>(null) }
    var draft by remember(owner) { mutableStateOf<ZonesPreferencesR363?>(null) }
    var message by remember(owner) { mutableStateOf<String?>(null) }
    var busy by remember(owner) { mutableStateOf(false) }
    LaunchedEffect(owner) {
        val loaded = withContext(Dispatchers.IO) { store.snapshot() }
        stored = loaded; draft = loaded.data
        if (!loaded.ok) message = "Não foi possível abrir as preferências de zonas."
    }
    ReportFrameR375(onNavigate, onClose) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).testTag("zone-settings-r363"),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            PageBrandHeaderR375(onClose)
            Text("Preferências do relatório de zonas", style = MaterialTheme.typography.titleLarge)
            draft?.let { value ->
                SettingsChoice(
                    "Janela de aprendizado",
                    (listOf(7, 14, 28, 30, 60, 90, 180, 365) + value.config.historyDays).distinct().sorted().map { it.toString() to "$it dias" },
                    value.config.historyDays.toString()
                ) { draft = value.copy(config = value.config.copy(historyDays = it.toInt())) }
                SettingsChoice(
                    "Faixa de horário",
                    listOf(1, 2, 3, 4, 6, 8, 12, 24).map { it.toString() to "$it h" },
                    value.config.bandHours.toString()
                ) { draft = value.copy(config = value.config.copy(bandHours = it.toInt())) }
                Text("Zonas escolhidas", style = MaterialTheme.typography.titleSmall)
                if (value.areas.isEmpty()) Text("Nenhuma zona com coordenadas cadastrada.")
                value.areas.forEach { area ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(area.id in value.selectedIds, { checked ->
                            draft = value.copy(selectedIds = if (checked) value.selectedIds + area.id else value.selectedIds - area.id)
                        })
                        Text(area.label)
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    DriveMaxOutlinedButton({
                        val expected = stored ?: return@DriveMaxOutlinedButton
                        busy = true
                        scope.launch {
                            val result = withContext(Dispatchers.IO) { store.save(expected, value, UUID.randomUUID().toString()) }
                            val reloaded = withContext(Dispatchers.IO) { store.snapshot() }
                            stored = reloaded
                            if (result.ok) reloaded.data?.let { draft = it }
                            message = if (result.ok) "Preferências salvas." else "Não foi possível salvar as preferências de zonas."
                            busy = false
                        }
                    }, Modifier.weight(1f).testTag("zone-settings-save-r363"), enabled = !busy && stored?.ok == true) { Text("Salvar") }
                    DriveMaxOutlinedButton({
                        busy = true
                        scope.launch {
                            val document = try {
                                zonesReportDocumentR363(context, snapshot, value, includeMap = true)
                            } catch (cancelled: CancellationException) {
                                throw cancelled
                            } catch (failure: Throwable) {
                                null
                            }
                            busy = false
                            when {
                                !latestAllowed.value() -> message = "Sua sessão ou acesso mudou. Reabra os relatórios."
                                document == null -> message = "Não foi possível preparar o relatório de zonas sem perder informações."
                                else -> onPreview(document)
                            }
                        }
                    }, Modifier.weight(1f).testTag("zone-settings-preview-r363"), enabled = !busy) { Text("Visualizar") }
                }
            }
            message?.let { Text(it) }
        }
    }
}
