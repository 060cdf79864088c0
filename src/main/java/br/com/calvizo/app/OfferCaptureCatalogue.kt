/*
 * Shows a full-screen catalogue of captured offer-card images for the current user. The user
 * filters them by app and date range, selects cards, and then deletes, counts or uncounts a
 * received amount, saves a PDF or prints. OfferCaptureCatalogue toggles the dialog and closes it
 * whenever the observed user id changes. CaptureCataloguePanel loads rows on the IO dispatcher,
 * reloading whenever a revision counter is bumped by preference changes, and folds them into one
 * card per capture. Each action passes through a pending CaptureCatalogueAction that an
 * AlertDialog confirms, and that step rechecks the action's allowed guard and
 * DriverHistoryStore.ownerUnchanged. Deletion goes through a MediaStore delete request whose
 * result returns through deleteLauncher.
 */
package br.com.calvizo.app

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun OfferCaptureCatalogue() {
    val context = LocalContext.current
    val open = remember { mutableStateOf(false) }
    // Seeded once from the runtime's current user id; after that only the observer below changes
    // it.
    val owner = remember { mutableStateOf(EffectiveAccessRuntime.current().userId) }
    // When the observed user id differs from the stored owner, the dialog closes so the panel
    // built for the previous owner is dropped; the callback returned by observe is handed to
    // onDispose and runs when the context changes or the menu leaves composition.
    DisposableEffect(context) {
        val remove = EffectiveAccessRuntime.observe(context) {
            val current = EffectiveAccessRuntime.current().userId
            if (current != owner.value) {
                owner.value = current
                open.value = false
            }
        }
        onDispose(remove)
    }
    RefinedMenu("Cartões de Ofertas", expanded = open.value, onClick = { open.value = !open.value })
    if (open.value) {
        // Turning off the platform default width lets the Surface fill the whole screen instead of
        // a centred dialog-sized box.
        Dialog(
            onDismissRequest = { open.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Surface(Modifier.fillMaxSize()) {
                CaptureCataloguePanel(owner.value, onBack = { open.value = false })
            }
        }
    }
}

@Composable
private fun CaptureCataloguePanel(owner: String?, onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember(context) { context.getSharedPreferences("drivemax", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    // Bumping this counter is the only way the load below is re-run for the same owner.
    val revision = remember { mutableLongStateOf(0L) }
    val selectedApp = remember { mutableStateOf("com.ubercab.driver") }
    val from = remember { mutableStateOf("") }
    val until = remember { mutableStateOf("") }
    // Only the applied pair filters rows; from and until are draft text that is checked for
    // validity but does not change what is listed.
    val appliedFrom = remember { mutableStateOf("") }
    val appliedUntil = remember { mutableStateOf("") }
    val filters = remember { mutableStateOf(false) }
    // Holds card keys from OfferCaptureCatalogueRules.key, not row objects, so a selection
    // survives reloads that rebuild the rows.
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val actionMenu = remember { mutableStateOf(false) }
    val page = remember { mutableIntStateOf(0) }
    val status = remember { mutableStateOf<String?>(null) }
    val working = remember { mutableStateOf(false) }
    // While true, every card is treated as uncounted; it is handed to saveCaptureSelection, which
    // can change it.
    val uncertain = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf<CaptureCatalogueAction?>(null) }
    val receiptAmounts = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val exporting = remember { mutableStateOf<CaptureExport?>(null) }
    val pendingDelete = remember { mutableStateOf<CaptureExport?>(null) }
    // Keyed on owner because two of the watched keys are derived from it; a new owner re-registers
    // the listener with the new keys.
    DisposableEffect(prefs, owner) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "offer_capture_catalogue_changed" ||
                key == DriverHistoryStore.key("history", owner) ||
                key == DriverHistoryStore.key("offer_decisions", owner)
            ) {
                revision.value += 1
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // Starts from an empty load for the owner and reloads on the IO dispatcher whenever owner or
    // revision changes.
    val data by produceState(CaptureCatalogueLoad(owner), owner, revision.value) {
        value = withContext(Dispatchers.IO) {
            loadCaptureCatalogue(owner, context, prefs)
        }
    }
    val loaded = data
    // produceState keeps its old value until the new load finishes, so right after an owner switch
    // the loaded data can still belong to the previous owner; it is replaced by an empty load
    // instead of being shown.
    val activeData = if (loaded.owner == owner) {
        loaded
    } else {
        CaptureCatalogueLoad(owner = owner)
    }
    // A blank bound means unbounded; text that timestamp cannot parse also becomes null here and
    // likewise leaves that side open.
    val start = appliedFrom.value.takeIf { it.isNotBlank() }?.let(OfferCaptureCatalogueRules::timestamp)
    val end = appliedUntil.value.takeIf { it.isNotBlank() }?.let(OfferCaptureCatalogueRules::timestamp)
    val draftStart = from.value.takeIf { it.isNotBlank() }?.let(OfferCaptureCatalogueRules::timestamp)
    val draftEnd = until.value.takeIf { it.isNotBlank() }?.let(OfferCaptureCatalogueRules::timestamp)
    // The draft is invalid if a non-blank field fails to parse or the start is after the end. For
    // example, a start of 2000 ms and an end of 1000 ms make invalidDraft true, and validDates
    // passed below is false.
    val invalidDraft = (from.value.isNotBlank() && draftStart == null) ||
        (until.value.isNotBlank() && draftEnd == null) ||
        (draftStart != null && draftEnd != null && draftStart > draftEnd)
    val visible = OfferCaptureCatalogueRules.visible(activeData.rows, selectedApp.value, start, end)
    // One card per capture: keep its earliest occurrence, newest cards first.
    val capturedRuns = visible.groupBy { row ->
        row.captureId ?: row.uri
    }.values.map { capturedRows ->
        capturedRows.minBy { it.capturedAt }
    }.sortedByDescending { it.capturedAt }
    // Captures without a captureId were grouped by uri above, so each image with no capture id
    // forms its own card and key.
    val visibleKeys = capturedRuns.map(OfferCaptureCatalogueRules::key).toSet()
    // Keys that a filter has hidden stay in selected but are not acted on, because chosen only
    // keeps keys of cards still shown.
    val chosen = capturedRuns
        .filter { OfferCaptureCatalogueRules.key(it) in selected.value }

    // Keyed on the boolean so the effect runs only when the selection flips between empty and
    // non-empty, closing the action menu once nothing is chosen.
    LaunchedEffect(chosen.isNotEmpty()) {
        if (chosen.isEmpty()) actionMenu.value = false
    }

    val pageState = OfferCaptureGroupingRules.page(capturedRuns.size, page.intValue)
    // When the state is uncertain or the finance load failed, no card counts as counted. "count"
    // then offers every chosen card, and "uncount" finds none and reports that instead of opening
    // a dialog.
    val countedDecisionIds = if (uncertain.value || activeData.financeFailed) emptySet() else activeData.counted
    // Formats capture times in the device's zone and is remembered so it is not rebuilt on each
    // recomposition.
    val dateFormat = remember {
        DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").withZone(ZoneId.systemDefault())
    }
    // The pending batch is read and cleared first, so a result can act on it at most once. It
    // proceeds only if the batch's guard and owner still hold, and a non-OK result code just
    // reports the cancellation.
    val deleteLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        val export = pendingDelete.value
        pendingDelete.value = null
        if (export != null && export.allowed() && DriverHistoryStore.ownerUnchanged(export.owner)) {
            scope.launch {
                if (result.resultCode != Activity.RESULT_OK) {
                    status.value = "Exclusão cancelada."
                    return@launch
                }
                confirmConsentDeletion(working, result, export, context, status, revision)
            }
        }
    }
    // The output uri is null when the user backs out of the document picker; exporting is cleared
    // in every case, so a later picker cannot reuse this batch.
    val pdfLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { output ->
        val export = exporting.value
        exporting.value = null
        if (output != null && export != null && export.allowed() && DriverHistoryStore.ownerUnchanged(export.owner)) {
            scope.launch { saveBatchPdf(working, export, context, output, status) }
        }
    }

    // BoxWithConstraints provides maxWidth so the content can adapt its layout to the available
    // width.
    BoxWithConstraints(Modifier.fillMaxSize().systemBarsPadding()) {
        CaptureCataloguePanelContent(
            width = maxWidth,
            chosen = chosen,
            owner = owner,
            validDates = !invalidDraft,
            activeData = activeData,
            capturedRuns = capturedRuns,
            pageState = pageState,
            onBack = onBack,
            selectedApp = selectedApp,
            selected = selected,
            page = page,
            filters = filters,
            appliedFrom = appliedFrom,
            appliedUntil = appliedUntil,
            from = from,
            until = until,
            visibleKeys = visibleKeys,
            actionMenu = actionMenu,
            uncertain = uncertain,
            working = working,
            status = status,
            label = { label(dateFormat, it) },
            counted = { isCounted(countedDecisionIds, it) },
            openImage = { openImage(owner, context, status, it) },
            chooseDate = { current, accept -> chooseDate(context, owner, current, accept) },
            begin = { kind -> pendingAction(chosen, owner, activeData, working, countedDecisionIds, status, receiptAmounts, pending, kind) }
        )
    }

    // The confirmation dialog exists only while an action is pending; clearing pending anywhere
    // closes it.
    val current = pending.value
    if (current != null) {
        // Receipts can only be booked for captures tied to a known decision.
        val missing = current.kind in setOf("count", "uncount") && current.rows.any { row ->
            !(row.captureId != null &&
                row.decisionId != null &&
                current.hashes.containsKey(row.decisionId))
        }
        // For "count" the confirm button stays disabled until every row's entry, looked up by card
        // key, parses to a cent amount.
        val validMoney = if (current.kind == "count") {
            current.rows.all { row ->
                FinanceMoneyR325.parse(
                    receiptAmounts.value[OfferCaptureCatalogueRules.key(row)].orEmpty()
                ).cents != null
            }
        } else {
            true
        }
        // Outside taps and back presses are ignored while working, so the dialog of an action in
        // progress cannot be dismissed.
        AlertDialog(
            onDismissRequest = { if (!working.value) pending.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (current.allowed() && DriverHistoryStore.ownerUnchanged(current.owner)) {
                            when (current.kind) {
                                "delete" -> scope.launch {
                                    // Several cards can point at one image, so rows are reduced to
                                    // one per uri before the delete request is built.
                                    val batch = CaptureExport(
                                        current.owner,
                                        current.rows.distinctBy(OfferCaptureRecord::uri),
                                        current.allowed
                                    )
                                    working.value = true
                                    // A failure to build the request is turned into null and
                                    // reported below; working is reset before the outcome is
                                    // checked.
                                    val request = runCatching {
                                        MediaStore.createDeleteRequest(
                                            context.contentResolver,
                                            batch.rows.map { Uri.parse(it.uri) }
                                        )
                                    }.getOrNull()
                                    working.value = false
                                    pending.value = null
                                    if (request == null) {
                                        status.value = "Não foi possível excluir as imagens."
                                    } else {
                                        // The batch is stored before launching, because
                                        // deleteLauncher's callback reads it from pendingDelete.
                                        pendingDelete.value = batch
                                        deleteLauncher.launch(IntentSenderRequest.Builder(request.intentSender).build())
                                    }
                                }
                                "count", "uncount" -> scope.launch {
                                    saveCaptureSelection(current, working, receiptAmounts, prefs, uncertain, revision, pending, status)
                                }
                                "save" -> {
                                    // exporting must be set before the picker opens, since
                                    // pdfLauncher's callback takes the batch from it; the string
                                    // is the suggested file name.
                                    exporting.value = CaptureExport(
                                        current.owner,
                                        current.rows.distinctBy(OfferCaptureRecord::uri),
                                        current.allowed
                                    )
                                    pending.value = null
                                    pdfLauncher.launch("DriveMax-cartoes.pdf")
                                }
                                "print" -> {
                                    // A failure to start printing only sets a status message;
                                    // pending is cleared whether or not printing started.
                                    runCatching {
                                        OfferCaptureDocuments.print(
                                            context,
                                            current.owner,
                                            current.rows.distinctBy(OfferCaptureRecord::uri),
                                            current.allowed
                                        )
                                    }.onFailure {
                                        status.value = "Impressão indisponível."
                                    }
                                    pending.value = null
                                }
                            }
                        } else {
                            // If the guard or the owner check fails, nothing runs and the user is
                            // asked to reopen the selection.
                            pending.value = null
                            status.value = "Sua sessão mudou. Reabra a seleção."
                        }
                    },
                    enabled = !working.value && !missing && validMoney
                ) {
                    Text(
                        when (current.kind) {
                            "delete" -> "Excluir"
                            "uncount" -> "Descontabilizar"
                            "count" -> "Contabilizar"
                            "print" -> "Imprimir"
                            else -> "Salvar"
                        }
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { pending.value = null }, enabled = !working.value) {
                    Text("Cancelar")
                }
            },
            title = {
                Text(
                    when (current.kind) {
                        "delete" -> "Excluir imagens?"
                        "uncount" -> "Descontabilizar seleção?"
                        "count" -> "Confirmar valor recebido"
                        "print" -> "Imprimir seleção"
                        else -> "Salvar seleção"
                    }
                )
            },
            text = {
                Column(
                    Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        when (current.kind) {
                            "delete" -> "Remove somente as imagens selecionadas do celular. Os lançamentos financeiros permanecem."
                            "uncount" -> "Retira o recebimento dos resultados. As imagens permanecem."
                            "count" -> "Informe o que recebeu. O lançamento usa o dia e horário da captura; o preço da oferta não confirma recebimento."
                            "print" -> "O Android abrirá as opções de impressão para estas imagens."
                            else -> "Escolha onde salvar um PDF com as imagens selecionadas."
                        }
                    )
                    // missing is true when a count or uncount row lacks a captureId or a
                    // decisionId, or its decisionId has no entry in the action's hashes; it keeps
                    // the confirm button disabled.
                    if (missing) {
                        Text(
                            "Captura sem vínculo verificável. Faça o lançamento pelo Histórico da corrida.",
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                    // Amounts are stored per card key, and the map is replaced rather than
                    // mutated, so the state change triggers recomposition.
                    current.rows.forEach { row ->
                        Text(label(dateFormat, row), style = MaterialTheme.typography.labelLarge)
                        if (current.kind == "count") {
                            val id = OfferCaptureCatalogueRules.key(row)
                            NumericTextFieldR345(
                                receiptAmounts.value[id].orEmpty(),
                                { receiptAmounts.value = receiptAmounts.value + (id to it) },
                                Modifier.fillMaxWidth(),
                                RefinedNumberFormat.MONEY,
                                { Text("Valor recebido") },
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                            )
                        }
                    }
                }
            }
        )
    }
}

/**
 * Requires a non-null owner that DriverHistoryStore still reports as unchanged; the callbacks
 * below use it to ignore events arriving after the session moved on.
 */
private fun alive(owner: String?): Boolean =
    owner != null && DriverHistoryStore.ownerUnchanged(owner)

/**
 * The counted set mixes decision ids and card keys, so a row counts either through its decisionId
 * or through the card key of its captureId. A row with neither in the set is uncounted.
 */
internal fun isCounted(counted: Set<String>, row: OfferCaptureRecord): Boolean {
    val captureId = row.captureId
    return row.decisionId in counted ||
        (captureId != null && counted.contains(CaptureReceiptAccountingRules.cardKey(captureId)))
}

internal fun label(stamp: DateTimeFormatter, row: OfferCaptureRecord): String =
    stamp.format(Instant.ofEpochMilli(row.capturedAt))

/**
 * Seeds the pickers from the current text if it parses, otherwise from now. It chains a date
 * picker into a 24-hour time picker and re-checks alive in each callback, because the session can
 * change while a picker is open. Calendar months are zero-based, hence month + 1; the result keeps
 * minutes only.
 */
@Suppress("DEPRECATION")
private fun chooseDate(
    context: Context,
    owner: String?,
    current: String,
    accept: (String) -> Unit
) {
    val calendar = Calendar.getInstance()
    OfferCaptureCatalogueRules.timestamp(current)?.let(calendar::setTimeInMillis)
    DatePickerDialog(
        context,
        { _, year, month, day ->
            if (!alive(owner)) return@DatePickerDialog
            TimePickerDialog(
                context,
                { _, hour, minute ->
                    if (!alive(owner)) return@TimePickerDialog
                    accept(
                        LocalDateTime.of(year, month + 1, day, hour, minute)
                            .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
                    )
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true
            ).show()
        },
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH)
    ).show()
}

/**
 * Does nothing once the owner is no longer alive. A context that is not an Activity needs
 * FLAG_ACTIVITY_NEW_TASK to start an activity, and any failure, such as no app able to view the
 * image, becomes a status message.
 */
internal fun openImage(
    owner: String?,
    context: Context,
    status: MutableState<String?>,
    row: OfferCaptureRecord
) {
    if (!alive(owner)) return
    runCatching {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse(row.uri), "image/jpeg")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }.onFailure {
        status.value = "Não foi possível abrir esta imagem."
    }
}

/**
 * Returns how many distinct images were marked removed. The check throws IllegalStateException and
 * aborts the remaining rows if the guard or owner fails mid-loop. A null cursor counts as not
 * gone, so only an empty query result lets markRemoved run. markRemoved also gets the guard as a
 * callback and returns whether it removed the row.
 */
internal suspend fun markDeleted(context: Context, export: CaptureExport): Int = withContext(Dispatchers.IO) {
    var removed = 0
    export.rows.distinctBy(OfferCaptureRecord::uri).forEach { row ->
        check(export.allowed() && DriverHistoryStore.ownerUnchanged(export.owner))
        // The image only counts as deleted once the provider no longer returns it.
        val gone = context.contentResolver.query(
            Uri.parse(row.uri),
            arrayOf("_id"),
            null,
            null,
            null
        )?.use { !it.moveToFirst() } ?: false
        if (!gone) return@forEach
        if (OfferCaptureCatalogueStore.markRemoved(
                context,
                export.owner,
                row
            ) { export.allowed() && DriverHistoryStore.ownerUnchanged(export.owner) }
        ) {
            removed++
        }
    }
    removed
}

/**
 * Builds the pending action only for a live owner with a non-empty selection and nothing in
 * progress. For example, with 3 chosen cards of which 1 is counted, "count" keeps 2 and "uncount"
 * keeps 1, while other kinds keep all 3. owner!! cannot throw because alive already required it
 * non-null. Hashes are copied into a new map, amounts are reset, and the guard from
 * currentSessionOwnerGuard becomes the allowed check used at confirmation.
 */
private fun pendingAction(
    chosen: List<OfferCaptureRecord>,
    owner: String?,
    activeData: CaptureCatalogueLoad,
    working: MutableState<Boolean>,
    countedDecisionIds: Set<String>,
    status: MutableState<String?>,
    receiptAmounts: MutableState<Map<String, String>>,
    pending: MutableState<CaptureCatalogueAction?>,
    kind: String
) {
    if (alive(owner) && chosen.isNotEmpty() && !working.value) {
        val rows = when (kind) {
            "count" -> chosen.filterNot { isCounted(countedDecisionIds, it) }
            "uncount" -> chosen.filter { isCounted(countedDecisionIds, it) }
            else -> chosen
        }
        if (rows.isEmpty()) {
            status.value = if (kind == "count") {
                "Imagem já contabilizada. Para outra corrida real com os mesmos dados, use o Histórico."
            } else {
                "Nenhum item contabilizado na seleção."
            }
            return
        }
        receiptAmounts.value = emptyMap()
        pending.value = CaptureCatalogueAction(
            kind,
            owner!!,
            rows,
            activeData.hashes.toMap(),
            EffectiveAccessRuntime.currentSessionOwnerGuard(owner) { true }
        )
    }
}

/**
 * Clears the bitmap whenever the uri or owner changes. It decodes only when the owner is
 * unchanged, its scope matches the row's ownerScope and the uri passes localImage. Decoding runs
 * on the IO dispatcher with failures turned into null, and the owner is checked again after
 * decoding before the image is published. Nothing is drawn until a bitmap exists.
 */
@Composable
internal fun CaptureCatalogueThumbnail(
    row: OfferCaptureRecord,
    owner: String?
) {
    val context = LocalContext.current
    val bitmap by produceState<androidx.compose.ui.graphics.ImageBitmap?>(null, row.uri, owner) {
        value = null
        if (owner != null && DriverHistoryStore.ownerUnchanged(owner) &&
            OfferCaptureGroupingRules.ownerScope(owner) == row.ownerScope &&
            OfferCaptureGroupingRules.localImage(row.uri)) {
            val loaded: Bitmap? = withContext(Dispatchers.IO) {
                runCatching {
                    context.contentResolver.openInputStream(Uri.parse(row.uri))?.use(BitmapFactory::decodeStream)
                }.getOrNull()
            }
            if (DriverHistoryStore.ownerUnchanged(owner)) value = loaded?.asImageBitmap()
        }
    }
    bitmap?.let {
        Image(
            bitmap = it,
            contentDescription = "Cartão de oferta",
            modifier = Modifier.fillMaxWidth().height(240.dp),
            contentScale = ContentScale.Fit
        )
    }
}
