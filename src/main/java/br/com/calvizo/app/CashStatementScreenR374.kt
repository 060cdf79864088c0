/*
 * Renders a cash statement for one owner. The user picks a period type and dates and taps
 * Visualizar, and a background load then builds a statement shown as totals and a movement table;
 * that statement can be passed to a preview for PDF or printing. Loading is driven by state:
 * visualize sets requested and bumps requestId, and a LaunchedEffect keyed on them runs
 * loadStatement on the IO dispatcher. Each result is stamped with the query it was built for and
 * is shown only while that query equals the current filters, so a change of period, dates or
 * stored data hides it. A guard callback is checked at start, every 250 ms, before a load, before
 * publishing and before any export, and a failed check hides the controls for good.
 */
package br.com.calvizo.app

import android.app.DatePickerDialog
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every piece of screen state is remembered with owner as its key, so a different owner starts
 * from a clean state: month period, today's dates, no result and revision 0.
 */
@Composable
internal fun CashStatementScreenR374(owner: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // The guard is built once per owner. It requires both that the owner is unchanged and that the
    // reports access is allowed, and every later access check in this screen calls this same
    // callable.
    val currentGuard = remember(owner) {
        EffectiveAccessRuntime.currentSessionOwnerGuard(owner) {
            DriverHistoryStore.ownerUnchanged(owner) && EffectiveAccessRuntime.allows("reports")
        }
    }
    // Starts from the guard's answer at first composition. In this function permitted is only ever
    // set to false, so once access is lost the screen stays blocked until the owner key changes.
    var permitted by remember(owner) { mutableStateOf(currentGuard()) }
    var period by remember(owner) { mutableStateOf(CashStatementPeriodR374.MONTH) }
    // anchor is the single reference date for every period type: the day, the range start, any day
    // of the month, the semester start, or a date in the year. end is edited only from the range
    // picker.
    var anchor by remember(owner) { mutableStateOf(LocalDate.now()) }
    var end by remember(owner) { mutableStateOf(LocalDate.now()) }
    // Bumped by the preferences listener and folded into the query. Identical filters over changed
    // data then compare as a different query, which hides the old result.
    var revision by remember(owner) { mutableIntStateOf(0) }
    // The query the user asked to view, or null when no load is pending. The load effect acts only
    // while this equals the current query.
    var requested by remember(owner) { mutableStateOf<StatementQueryR374?>(null) }
    // A counter kept in the load effect's keys. Tapping Visualizar again for the same query, for
    // example after a failure, changes the key and reruns the load.
    var requestId by remember(owner) { mutableIntStateOf(0) }
    // The last loaded result. It is displayed only through visible, which checks that its stamped
    // query still matches.
    var result by remember(owner) { mutableStateOf<StatementResultR374?>(null) }
    var error by remember(owner) { mutableStateOf<String?>(null) }
    var loading by remember(owner) { mutableStateOf(false) }
    // A title and body pair for the help dialog. Any non-null value shows the dialog, and clearing
    // it closes the dialog.
    var help by remember(owner) { mutableStateOf<Pair<String, String>?>(null) }
    // Holds the result being previewed and an optional action. The PDF button stores null as the
    // action and the print button stores PRINT; null here means no preview is open.
    var exportDocument by remember(owner) {
        mutableStateOf<Pair<StatementResultR374, DriverDocumentActionR361?>?>(null)
    }
    // Rebuilt on every composition from the filter state. It is compared with == against
    // requested, result.query and the latest query to decide whether work or output still belongs
    // to the filters.
    val query = StatementQueryR374(period, anchor, end, revision)
    // Lets the running load and the preview's allowed callback read the query as it is now, rather
    // than the value captured when they were created.
    val latestQuery by rememberUpdatedState(query)
    val zone = ZoneId.systemDefault()
    // Recomputed when the query or zone changes. Any exception from period() is turned into null,
    // which the screen treats as invalid dates: it disables Visualizar and shows a message asking
    // for a start not after the end.
    val selectedRange = remember(query, zone) {
        runCatching { CashStatementR374.period(period, anchor, zone, end) }.getOrNull()
    }
    // Shows a result only for the exact current query while access holds. For example, a result
    // loaded for one month stops being visible as soon as the user picks another month, and it
    // stays hidden until a new load for that month completes.
    val visible = result
        ?.takeIf { it.query == query && permitted }

    // Polls the guard every 250 ms. When the guard fails, the loop clears the result, the pending
    // request and any open export, then sets permitted to false, which ends the loop. If permitted
    // was already false at start, no polling happens; the effect is cancelled when owner changes
    // or the screen leaves composition.
    LaunchedEffect(owner) {
        if (!permitted) return@LaunchedEffect
        while (true) {
            delay(250)
            if (!currentGuard()) {
                permitted = false
                result = null
                requested = null
                exportDocument = null
            }
            if (!permitted) break
        }
    }

    // Watches five preference files. A change whose key contains the owner, starts with either
    // listed prefix, or is null bumps revision. The platform reports a null key when a file is
    // cleared.
    DisposableEffect(owner) {
        val files = listOf(
            "drivemax",
            "private_trip_ledger",
            "private_trip_quotes",
            "wallet_adjustments_r359",
            "report_facts_r363"
        ).map { context.getSharedPreferences(it, Context.MODE_PRIVATE) }
        // The listener is kept in a single value so that the exact instance registered here is
        // also the one unregistered in onDispose. SharedPreferences holds listeners only weakly,
        // so this captured reference also keeps it alive.
        val listener =
            SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (
                    key == null ||
                    key.contains(owner) ||
                    key.startsWith("driver_ledger_") ||
                    key.startsWith("refinement_")
                ) {
                    // Changing revision changes the query. Any shown result then disappears and
                    // the pending request is dropped, so the user must tap Visualizar again to see
                    // the new data.
                    revision += 1
                }
            }
        files.forEach { it.registerOnSharedPreferenceChangeListener(listener) }
        onDispose {
            files.forEach { it.unregisterOnSharedPreferenceChangeListener(listener) }
        }
    }

    // A changed filter drops any pending request for the previous one.
    LaunchedEffect(query) {
        // This effect also resets loading, because a cancelled load's finally block leaves loading
        // untouched once its query no longer matches the latest one.
        if (requested != query) {
            requested = null
            error = null
            loading = false
        }
    }

    // Keyed on requested, query and requestId. It therefore starts on a new request or a repeat
    // tap, and it cancels a running load when the filters change.
    LaunchedEffect(requested, query, requestId) {
        val current = requested ?: return@LaunchedEffect
        // A request made for an earlier filter must not load under the new one; the effect keyed
        // on query alone clears it.
        if (current != query) return@LaunchedEffect
        result = null
        error = null
        // The range is checked again because the dates can be invalid by the time the effect runs,
        // and loading without a range is not possible.
        val range = selectedRange
        if (range == null) {
            error = "Confira as datas: o início deve ser anterior ou igual ao fim."
            return@LaunchedEffect
        }
        loading = true
        // While loading is true the Visualizar, PDF and print controls are disabled, so there is
        // no second concurrent request from the UI.
        try {
            val loaded = withContext(Dispatchers.IO) {
                loadStatement(currentGuard, context, owner, range, current)
            }
            // The result is published only if access still holds and the user has not moved to
            // another query while the IO work ran. Otherwise it is dropped silently.
            if (currentGuard() && latestQuery == current) result = loaded
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (currentGuard() && latestQuery == current) {
                error = "Não foi possível conferir os registros. " +
                    "Toque em Visualizar para tentar novamente."
            }
        } finally {
            // loading is cleared only when the query is unchanged. When the query has moved on,
            // the effect keyed on query has already reset it.
            if (latestQuery == current) loading = false
        }
    }

    // Refuses when access fails or a load is running. It clears the old result and error, then
    // either reports invalid dates directly or records the request. Incrementing requestId makes
    // the load effect rerun even when requested already equals query: a second tap after a failure
    // leaves requested unchanged but moves requestId from 1 to 2.
    fun visualize() {
        if (!currentGuard() || loading) return
        result = null
        error = null

        val range = selectedRange
        if (range == null) {
            error = "Confira as datas: o início deve ser anterior ou igual ao fim."
            return
        }
        requested = query
        requestId += 1
    }

    // Opens the platform date picker, whose months are zero-based. The initial month is therefore
    // monthValue minus one and the picked month is incremented back: March is passed as 2 and
    // returned as 2, which becomes month 3.
    fun date(initial: LocalDate, onPicked: (LocalDate) -> Unit) {
        DatePickerDialog(
            context,
            { _, year, month, day -> onPicked(LocalDate.of(year, month + 1, day)) },
            initial.year,
            initial.monthValue - 1,
            initial.dayOfMonth
        ).show()
    }

    // The preview stays open while exportDocument is set. Its allowed callback checks access and
    // compares the live query with the one the exported result was built for, so the preview can
    // tell when the filters change under it. Closing the preview clears the state.
    exportDocument?.let { (displayed, action) ->
        val exportQuery = displayed.query
        ReportPreviewR363(
            owner = owner,
            document = displayed.document,
            allowed = { currentGuard() && latestQuery == exportQuery },
            initialAction = action,
            onClose = {
                exportDocument = null
            }
        )
    }

    // The dialog shows the title and body of the help pair. Both the OK button and dismissal set
    // help back to null.
    help?.let {
        AlertDialog(
            onDismissRequest = { help = null },
            confirmButton = { TextButton(onClick = { help = null }) { Text("OK") } },
            title = { Text(it.first) },
            text = { Text(it.second) }
        )
    }
    // The filter controls sit at the top of this scrolling column, so scrolling to 0 brings them
    // into view. The Filtros shortcut uses this.
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    fun scrollFiltersIntoView() {
        scope.launch { scrollState.animateScrollTo(0) }
    }
    // The test tag on the root column and the per-control tags below give tests stable handles on
    // each control.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 18.dp)
            .padding(top = 17.dp, bottom = 24.dp)
            .testTag("cash-statement-r374"),
        verticalArrangement = Arrangement.spacedBy(17.dp)
    ) {
        PageBrandHeaderR375(onClose)
        HorizontalDivider()
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(
                "MEU TRABALHO · RELATÓRIOS",
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                softWrap = false,
                maxLines = 1
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Extrato financeiro",
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Bold,
                    softWrap = false,
                    maxLines = 1
                )
                Icon(
                    Icons.Outlined.ReceiptLong,
                    null,
                    modifier = Modifier.size(24.dp),
                    tint = signedValueColorR344(1.0)
                )
            }
        }
        // Without access, only this message is drawn, and none of the filter, action or statement
        // controls appear.
        if (!permitted) {
            Text(
                "Extrato disponível no Premium. Sua sessão ou acesso mudou; reabra os relatórios.",
                color = MaterialTheme.colorScheme.error
            )
        } else {
            Row(
                Modifier.fillMaxWidth().testTag("statement-periods-r374"),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top
            ) {
                // One button is drawn per enum entry, in declaration order, each taking an equal
                // share of the row. The exhaustive when means a new period needs its own label
                // here. Test tags come from the lowercased name, for example
                // statement-period-semester-r374.
                CashStatementPeriodR374.entries.forEach { item ->
                    val label = when (item) {
                        CashStatementPeriodR374.DAY -> "Dia"
                        CashStatementPeriodR374.RANGE -> "Período"
                        CashStatementPeriodR374.MONTH -> "Mês"
                        CashStatementPeriodR374.SEMESTER -> "Semes."
                        CashStatementPeriodR374.YEAR -> "Ano"
                    }
                    // Switching the period changes the query, so any shown result is hidden until
                    // the user views again.
                    DriveMaxOutlinedButton(
                        onClick = { period = item },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("statement-period-${item.name.lowercase()}-r374"),
                        selected = period == item,
                        contentPadding = PaddingValues(horizontal = 2.dp, vertical = 7.dp)
                    ) {
                        Text(
                            label,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            softWrap = false,
                            maxLines = 1
                        )
                    }
                }
            }
            // Only the controls that matter for the chosen period are drawn. Values set under one
            // period, such as end, remain in state when the user switches to another.
            when (period) {
                CashStatementPeriodR374.DAY -> {
                    StatementDateButtonR374(
                        label = "Data",
                        value = anchor.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                    ) {
                        // A single day uses anchor alone.
                        date(anchor) { anchor = it }
                    }
                }
                // In a range, anchor is the start and end is the end. Picking a start after the
                // end makes selectedRange null and shows the date error.
                CashStatementPeriodR374.RANGE -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(9.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        StatementDateButtonR374(
                            label = "De",
                            value = anchor.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                            modifier = Modifier.weight(1f)
                        ) {
                            date(anchor) { anchor = it }
                        }
                        StatementDateButtonR374(
                            label = "Até",
                            value = end.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                            modifier = Modifier.weight(1f)
                        ) {
                            date(end) { end = it }
                        }
                    }
                }
                // The month is shown with its pt-BR name, and its first letter is raised to title
                // case because the formatter returns it lowercased. The anchor may be any day in
                // that month.
                CashStatementPeriodR374.MONTH -> {
                    StatementDateButtonR374(
                        label = "Mês",
                        value = anchor.format(DateTimeFormatter.ofPattern("MMMM / yyyy", Locale("pt", "BR")))
                            .replaceFirstChar { it.titlecase() }
                    ) {
                        date(anchor) { anchor = it }
                    }
                }
                // The label derives the half from anchor's month, with months up to 6 counting as
                // the first semester. Choosing a half moves anchor to the first day of January or
                // July in the same year.
                CashStatementPeriodR374.SEMESTER -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                        // The menu's open flag is remembered without a key and lives only while
                        // the semester controls are composed.
                        var semester by remember { mutableStateOf(false) }
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            StatementDateButtonR374(
                                label = "Semestre",
                                value = if (anchor.monthValue <= 6) "1º semestre" else "2º semestre",
                                calendar = false
                            ) { semester = true }
                            DropdownMenu(
                                expanded = semester,
                                onDismissRequest = { semester = false }
                            ) {
                                (1..2).forEach { half ->
                                    DropdownMenuItem(
                                        text = { Text(if (half == 1) "1º semestre" else "2º semestre") },
                                        onClick = {
                                            anchor = LocalDate.of(anchor.year, if (half == 1) 1 else 7, 1)
                                            semester = false
                                        }
                                    )
                                }
                            }
                        }
                        // withYear keeps the month and day. When the day does not exist in the new
                        // year, java.time moves it back to a valid one, so 29 February becomes 28
                        // February.
                        StatementYearButtonR374(anchor.year, Modifier.weight(1f)) {
                            anchor = anchor.withYear(it)
                        }
                    }
                }
                // The year period uses anchor's year only. Any month and day left over from
                // earlier periods are kept but are not shown.
                CashStatementPeriodR374.YEAR -> {
                    StatementYearButtonR374(anchor.year) { anchor = anchor.withYear(it) }
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Enabled only for valid dates and when no load is running. visualize itself
                // checks access again on tap.
                DriveMaxButton(
                    onClick = { visualize() },
                    enabled = selectedRange != null && !loading,
                    modifier = Modifier.weight(1f).testTag("statement-view-r374")
                ) {
                    Icon(Icons.Outlined.Visibility, null, modifier = Modifier.size(17.dp))
                    Spacer(Modifier.width(7.dp))
                    Text(if (loading) "Aguarde…" else "Visualizar", fontSize = 13.sp, maxLines = 1)
                }
                // A null action opens the preview without preselecting printing. The result is
                // re-checked against access at the moment of the tap.
                DriveMaxOutlinedButton(
                    onClick = { visible?.takeIf { currentGuard() }?.let { exportDocument = it to null } },
                    enabled = visible != null && !loading,
                    modifier = Modifier.testTag("statement-pdf-r374")
                ) { Text("PDF") }
                // Same as the PDF button, but passes PRINT as the initial action.
                DriveMaxOutlinedButton(
                    onClick = {
                        visible?.takeIf { currentGuard() }?.let {
                            exportDocument = it to DriverDocumentActionR361.PRINT
                        }
                    },
                    enabled = visible != null && !loading,
                    modifier = Modifier.testTag("statement-print-r374"),
                    contentPadding = PaddingValues(10.dp)
                ) { Text("Imprimir") }
            }
            // This message depends only on the current dates, so it stays visible for as long as
            // the dates are invalid, independent of the error state.
            if (selectedRange == null) {
                Text("Confira as datas: o início deve ser anterior ou igual ao fim.",
                    color = MaterialTheme.colorScheme.error)
            }
            // The indicator reads loading directly, so it stays visible until the load effect or
            // the query effect resets that flag.
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            // The hint appears only when no result, load, error or date problem is on screen,
            // which keeps it from competing with those messages.
            if (visible == null && !loading && error == null && selectedRange != null) {
                Text(
                    "Selecione o período e toque em Visualizar.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The card is drawn only when the visible result carries a view. A result without one
            // shows nothing here.
            visible?.view?.let { data ->
                StatementCardR374(Modifier.fillMaxWidth(), radius = 16f, depth = 4f) {
                    Column(
                        Modifier.padding(horizontal = 13.dp, vertical = 17.dp),
                        verticalArrangement = Arrangement.spacedBy(17.dp)
                    ) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                                Text(
                                    "EXTRATO DO PERÍODO",
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1
                                )
                                // The title is built from the current period, which matches the
                                // result's own period because visible requires equal queries.
                                Text(
                                    CashStatementR374.title(period, data.range),
                                    fontSize = 19.sp,
                                    fontWeight = FontWeight.Bold,
                                    softWrap = false,
                                    maxLines = 1
                                )
                                // A one-day range reads as a daily statement. Any other range
                                // prints both ends in dd/MM/yyyy, joined by "a".
                                Text(
                                    if (data.range.start == data.range.endInclusive) "Extrato diário"
                                    else "${data.range.start.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))} a " +
                                        data.range.endInclusive.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                                    fontSize = 12.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    softWrap = false,
                                    maxLines = 1
                                )
                            }
                            // The badge follows the view's complete flag: a checkmark in the
                            // positive colour, or the word Parcial in the error colour.
                            Text(
                                if (data.complete) "✓ Conferidos" else "Parcial",
                                fontSize = 10.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = if (data.complete) signedValueColorR344(1.0)
                                else MaterialTheme.colorScheme.error,
                                maxLines = 1
                            )
                        }
                        HorizontalDivider()
                        Text("Resumo do período", fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The fourth argument only drives the colour sign: entries are always
                            // coloured positive, exits always negative, and the balance takes its
                            // own value. A null balance therefore gets a null sign and is shown as
                            // a dash.
                            StatementMetricR374("Entradas", "Faturamento", data.incomeCents, 1.0, Modifier.weight(1f)) {
                                help = "Entradas" to
                                    "Dinheiro efetivamente recebido no período, incluindo adiantamentos. " +
                                    "Entradas manuais sem classificação não comprovam faturamento. " +
                                    "Ofertas, previsões e agendamentos não somam."
                            }
                            StatementMetricR374("Saídas", "Gastos", data.expenseCents, -1.0, Modifier.weight(1f)) {
                                help = "Saídas" to
                                    "Gastos pagos e devoluções efetivas do período. Estimativas e taxas " +
                                    "já retidas não são descontadas novamente. Reembolsos recebidos " +
                                    "aparecem nas entradas."
                            }
                            StatementMetricR374(
                                "Saldo", "Do período", data.balanceCents,
                                data.balanceCents?.toDouble(), Modifier.weight(1f)
                            ) {
                                help = "Saldo" to
                                    "Entradas menos saídas do período. O saldo começa em zero na primeira " +
                                    "movimentação do filtro e não representa saldo bancário. Valores " +
                                    "incompletos permanecem não informados."
                            }
                        }
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("Movimentações", fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                            // The plural suffix is added for every count except one, so 0 reads
                            // registros and 1 reads registro.
                            Text(
                                "${data.rows.size} registro${if (data.rows.size == 1) "" else "s"}",
                                fontSize = 11.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1
                            )
                        }
                        Column(Modifier.fillMaxWidth()) {
                            // The header row passes header as true, so it draws plain muted labels
                            // instead of amount cells.
                            StatementRowR374(
                                "Data", "Descrição", "Entr./Saída", "Saldo", true
                            )
                            HorizontalDivider()
                            data.rows.forEach { row ->
                                val dateText = row.date.format(DateTimeFormatter.ofPattern("dd/MM"))
                                // The sign is drawn separately and the absolute value is
                                // formatted, so -1250 becomes the minus sign followed by
                                // moneyCents(1250). negateExact throws for the smallest Long
                                // instead of wrapping back to a negative value. A null amount
                                // shows a dash.
                                val movementText = row.signedCents?.let {
                                    (if (it < 0) "−" else "+") +
                                        DisplayAmounts.moneyCents(if (it < 0) Math.negateExact(it) else it)
                                } ?: "—"
                                // Unlike the movement, the balance is passed to moneyCents with
                                // its own sign and gets no added plus.
                                val balanceText = row.balanceCents?.let(DisplayAmounts::moneyCents) ?: "—"
                                // Tapping a row opens help with its description as the title and
                                // its detail as the body. The semantics block gives screen readers
                                // the full date followed by the detail.
                                StatementRowR374(
                                    dateText,
                                    row.description,
                                    movementText,
                                    balanceText,
                                    false,
                                    row.signedCents,
                                    row.balanceCents,
                                    row.provider,
                                    Modifier
                                        .clickable { help = row.description to row.detail }
                                        .semantics {
                                            this.contentDescription =
                                                "${row.date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))}, " +
                                                    row.detail
                                        }
                                )
                                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                            }
                        }
                        // An empty row list still shows the header and the legend, with this line
                        // under the table.
                        if (data.rows.isEmpty()) {
                            Text("Nenhuma movimentação no período.",
                                style = MaterialTheme.typography.bodySmall)
                        }
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text("↙ Entradas", fontSize = 10.sp, color = signedValueColorR344(1.0), maxLines = 1)
                            Text("↗ Saídas", fontSize = 10.sp, color = signedValueColorR344(-1.0), maxLines = 1)
                            Text("Valores em R$", fontSize = 10.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                        }
                        // For a partial statement, a warning appears, and tapping it lists the
                        // view's notes one per line in the help dialog.
                        if (!data.complete) {
                            Text(
                                "Totais parciais: confira as fontes em (?) antes de utilizar o extrato.",
                                fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.error,
                                modifier = Modifier.clickable {
                                    help = "Conferência do extrato" to data.notes.joinToString("\n")
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    // The shortcut actions repeat the on-screen buttons with the same enabled conditions, each
    // also requiring permitted. Their handlers run the same guarded code.
    val primaryActions = listOf(
        PageShortcutActionR361("filters", "Filtros", Icons.Outlined.FilterList) {
            scrollFiltersIntoView()
        },
        PageShortcutActionR361(
            "view",
            "Visualizar",
            Icons.Outlined.Visibility,
            permitted && !loading && selectedRange != null
        ) { visualize() },
        PageShortcutActionR361(
            "pdf",
            "PDF",
            Icons.Outlined.FileDownload,
            permitted && visible != null && !loading
        ) {
            // The result is checked against access at tap time, the same way the on-screen PDF
            // button does it.
            visible?.takeIf { currentGuard() }?.let { exportDocument = it to null }
        },
        PageShortcutActionR361(
            "print",
            "Imprimir",
            Icons.Outlined.Print,
            permitted && visible != null && !loading
        ) {
            // The print shortcut stores PRINT as the initial action for the preview.
            visible?.takeIf { currentGuard() }?.let {
                exportDocument = it to DriverDocumentActionR361.PRINT
            }
        }
    )
    // The shortcut bar is hidden when access is lost and while the preview or the help dialog is
    // open. Its scope key includes the owner.
    PageShortcutR361(
        actions = primaryActions,
        label = "Atalhos do Extrato",
        scopeKey = "statement:$owner",
        visible = permitted && exportDocument == null && help == null
    )
}

/**
 * Each get and set pair here reads or writes the value of a state holder passed in as an argument.
 * Pairs follow for most pieces of the screen's state.
 */
private fun getPermitted(permitted: MutableState<Boolean>): Boolean = permitted.value
private fun setPermitted(permitted: MutableState<Boolean>, value: Boolean) { permitted.value = value }
private fun getPeriod(period: MutableState<CashStatementPeriodR374>): CashStatementPeriodR374 = period.value
private fun setPeriod(period: MutableState<CashStatementPeriodR374>, value: CashStatementPeriodR374) { period.value = value }
private fun getAnchor(anchor: MutableState<LocalDate>): LocalDate = anchor.value
private fun setAnchor(anchor: MutableState<LocalDate>, date: LocalDate) { anchor.value = date }
private fun getEnd(end: MutableState<LocalDate>): LocalDate = end.value
private fun setEnd(end: MutableState<LocalDate>, date: LocalDate) { end.value = date }

/**
 * The integer counters use MutableIntState and read or write intValue, the same way the screen's
 * own revision and requestId holders do.
 */
private fun getRevision(revision: MutableIntState): Int = revision.intValue
private fun setRevision(revision: MutableIntState, value: Int) { revision.intValue = value }
private fun getRequested(requested: MutableState<StatementQueryR374?>): StatementQueryR374? = requested.value
private fun setRequested(requested: MutableState<StatementQueryR374?>, query: StatementQueryR374?) { requested.value = query }
private fun getRequestId(requestId: MutableIntState): Int = requestId.intValue
private fun setRequestId(requestId: MutableIntState, value: Int) { requestId.intValue = value }
private fun getResult(result: MutableState<StatementResultR374?>): StatementResultR374? = result.value
private fun setResult(result: MutableState<StatementResultR374?>, r: StatementResultR374?) { result.value = r }
private fun getError(error: MutableState<String?>): String? = error.value
private fun setError(error: MutableState<String?>, message: String?) { error.value = message }
private fun getBusy(busy: MutableState<Boolean>): Boolean = busy.value
private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

private fun getHelp(help: MutableState<Pair<String, String>?>): Pair<String, String>? = help.value
private fun setHelp(help: MutableState<Pair<String, String>?>, pair: Pair<String, String>?) { help.value = pair }
private fun getExport(export: MutableState<Pair<StatementResultR374, DriverDocumentActionR361>?>): Pair<StatementResultR374, DriverDocumentActionR361>? = export.value
private fun setExport(export: MutableState<Pair<StatementResultR374, DriverDocumentActionR361>?>, pair: Pair<StatementResultR374, DriverDocumentActionR361>?) { export.value = pair }

/**
 * Reads the value of the State passed in, for callers holding the updated-state wrapper of the
 * query.
 */
private fun getLatestQuery(latestQuery: State<StatementQueryR374?>): StatementQueryR374? = latestQuery.value

// True while the guard holds and the prepared result still belongs to the latest query.
private fun guardAndMatchesQuery(guard: () -> Boolean, prepared: StatementResultR374, latestQuery: State<StatementQueryR374?>): Boolean =
    guard() && getLatestQuery(latestQuery) == prepared.query

/**
 * Uses the same zero-based month conversion as the screen's own date helper, in both directions.
 */
private fun showDatePicker(context: Context, value: LocalDate, change: (LocalDate) -> Unit) {
    DatePickerDialog(context, { _, y, m, d -> change(LocalDate.of(y, m + 1, d)) }, value.year, value.monthValue - 1, value.dayOfMonth).show()
}

// Starts a new statement request unless blocked, already busy or without a range.
private fun visualize(
    guard: () -> Boolean,
    range: FinancialPeriodRange?,
    query: StatementQueryR374?,
    busy: MutableState<Boolean>,
    result: MutableState<StatementResultR374?>,
    error: MutableState<String?>,
    requested: MutableState<StatementQueryR374?>,
    requestId: MutableIntState
) {
    // All three checks run before any state is touched, so a refused call leaves result, error and
    // the pending request exactly as they were.
    if (!guard() || getBusy(busy) || range == null) return
    setResult(result, null)
    setError(error, null)
    setRequested(requested, query)
    // Incrementing the counter after setting requested produces a new key even when the same query
    // is requested twice in a row.
    setRequestId(requestId, getRequestId(requestId) + 1)
}

/**
 * Writes the chosen period into the holder passed in.
 */
private fun selectPeriod(item: CashStatementPeriodR374, period: MutableState<CashStatementPeriodR374>) {
    setPeriod(period, item)
}
/**
 * Reads and writes a boolean holder of the same shape as the semester menu's open flag.
 */
private fun getSemesters(semesters: MutableState<Boolean>): Boolean = semesters.value
private fun setSemesters(semesters: MutableState<Boolean>, value: Boolean) { semesters.value = value }

/**
 * Launches the top-of-page scroll animation in the given scope, so the caller does not suspend.
 */
private fun launchScroll(scope: CoroutineScope, scroll: ScrollState) {
    scope.launch { scroll.animateScrollTo(0) }
}

/**
 * Draws a full-width outlined button with a muted label, a value that takes the remaining width on
 * one line, and a trailing icon. Callers pass calendar as false when the button opens a dropdown
 * rather than a date dialog, which swaps the calendar icon for a chevron.
 */
@Composable
private fun StatementDateButtonR374(label: String, value: String, modifier: Modifier = Modifier, calendar: Boolean = true, onClick: () -> Unit) {
    DriveMaxOutlinedButton(onClick, modifier.fillMaxWidth(), contentPadding = PaddingValues(12.dp, 10.dp)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
        Spacer(Modifier.width(9.dp)); Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), softWrap = false, maxLines = 1)
        Icon(if (calendar) Icons.Outlined.CalendarMonth else Icons.Outlined.ExpandMore, null, Modifier.size(17.dp))
    }
}

// Year picker button: a date button that opens a dropdown of years around the selected one.
@Composable
private fun StatementYearButtonR374(year: Int, modifier: Modifier = Modifier, onChange: (Int) -> Unit) {
    // The open flag is local to each year button, so the semester and year pickers do not share
    // menu state.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        StatementDateButtonR374(label = "Ano", value = year.toString(), calendar = false, onClick = { expanded = true })
        // The menu lists ten years before the current one through one year after it, clamped to
        // 1970 and 9999. For example, 1975 gives 1970 through 1976. Picking a year reports it and
        // closes the menu.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            ((year - 10).coerceAtLeast(1970)..(year + 1).coerceAtMost(9999)).forEach { candidate ->
                DropdownMenuItem(text = { Text(candidate.toString()) }, onClick = { onChange(candidate); expanded = false })
            }
        }
    }
}

// Draws one statement metric: a card with a title row, a help marker, a detail line and an amount.
@Composable
private fun StatementMetricR374(label: String, detail: String, cents: Long?, sign: Double?, modifier: Modifier = Modifier, help: () -> Unit) {
    StatementCardR374(modifier, radius = 10f, depth = 3f) {
        Column(Modifier.padding(horizontal = 7.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Text(label, fontWeight = FontWeight.Bold, fontSize = 12.sp, softWrap = false, maxLines = 1)
                // The question mark is its own tap target, and its content description names the
                // metric it explains.
                Text("?", modifier = Modifier.clickable(onClick = help).padding(start = 3.dp).semantics { contentDescription = "Ajuda: $label" }, fontSize = 12.sp)
            }
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp, softWrap = false, maxLines = 1)
            // A null amount is drawn as a dash. The amount starts at 15 sp, left-aligned, and
            // shrinks if it does not fit the card.
            StatementMoneyR374(cents?.let(DisplayAmounts::moneyCents) ?: "—", sign, modifier = Modifier.fillMaxWidth(), preferred = 15f, textAlign = TextAlign.Start)
        }
    }
}

/**
 * Draws an amount on a single line. It shrinks the font from preferred in half-sp steps until the
 * measured width fits the available width. A value still too wide at 9 sp stays at 9 sp and
 * scrolls horizontally, and tapping it opens a dialog with the full text.
 */
@Composable
private fun StatementMoneyR374(
    text: String,
    value: Double?,
    modifier: Modifier = Modifier,
    preferred: Float = 12f,
    textAlign: TextAlign = TextAlign.End
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val base = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
    // At extreme font scales the value must remain atomic. It can scroll
    // horizontally and opens a precise dialog, but never breaks its rendering.
    var fullShown by remember(text) { mutableStateOf(false) }
    BoxWithConstraints(modifier, contentAlignment = if (textAlign == TextAlign.Start) Alignment.CenterStart else Alignment.CenterEnd) {
        // The fitted size is recomputed only when the text, available width, starting size, style
        // or font scale changes. For example, with preferred 12 and a text too wide at 12 and 11.5
        // that fits at 11, the size is 11.
        val size = remember(text, constraints.maxWidth, preferred, base, density.fontScale) {
            var size = preferred
            // The coercion holds size at 9 on the last step, so the loop always ends, even when
            // even 9 sp is too wide.
            while (size > 9f && measurer.measure(AnnotatedString(text), base.copy(fontSize = size.sp), softWrap = false, maxLines = 1).size.width > constraints.maxWidth) {
                size = (size - 0.5f).coerceAtLeast(9f)
            }
            size
        }
        Text(
            text,
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .clickable(onClickLabel = "Valor completo") { fullShown = true }
                .semantics(mergeDescendants = false) { contentDescription = text },
            color = signedValueColorR344(value),
            textAlign = textAlign,
            style = base.copy(fontSize = size.sp),
            maxLines = 1,
            softWrap = false
        )
    }
    // The full-value dialog receives the same text and signed value as the cell and closes by
    // clearing fullShown.
    if (fullShown) MetricHelpDialogR344("Valor completo", text, "O valor completo é preservado em centavos e permanece em uma única linha.", false, value) { fullShown = false }
}

/**
 * Draws one table row: a 33 dp date column, a weighted label, and two amount columns of equal
 * weight. Header rows draw plain muted texts, while body rows draw the amounts through
 * StatementMoneyR374 so they can shrink, scroll and open the full-value dialog.
 */
@Composable
private fun StatementRowR374(
    date: String,
    label: String,
    amountText: String,
    balanceText: String,
    header: Boolean = false,
    amount: Long? = null,
    balance: Long? = null,
    provider: String = "",
    modifier: Modifier = Modifier
) {
    Row(
        modifier
            .fillMaxWidth()
            .padding(vertical = if (header) 10.dp else 12.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
        Text(
            date,
            modifier = Modifier.width(33.dp),
            color = onSurfaceVariant,
            fontSize = if (header) 10.sp else 11.sp,
            softWrap = false,
            maxLines = 1
        )

        // The label colour depends on the provider the entry came from.
        val labelColor = when (provider) {
            "drivemax.private" -> signedValueColorR344(1.0)
            "com.app99.driver" -> MaterialTheme.colorScheme.tertiary
            else -> MaterialTheme.colorScheme.onSurface
        }

        // Header labels always use the muted colour, whatever the provider. Long labels are cut
        // with an ellipsis on one line.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = if (header) onSurfaceVariant else labelColor,
            fontSize = if (header) 10.sp else 12.sp,
            fontWeight = if (header) FontWeight.Normal else FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )

        if (header) {
            Text(
                amountText,
                modifier = Modifier.weight(1.05f),
                color = onSurfaceVariant,
                fontSize = 10.sp,
                textAlign = TextAlign.End,
                softWrap = false,
                maxLines = 1
            )
            Text(
                balanceText,
                modifier = Modifier.weight(1.05f),
                color = onSurfaceVariant,
                fontSize = 10.sp,
                textAlign = TextAlign.End,
                softWrap = false,
                maxLines = 1
            )
        } else {
            // amount and balance are the raw cents and decide only the colours; the text was
            // already formatted by the caller.
            StatementMoneyR374(
                amountText,
                amount?.toDouble(),
                modifier = Modifier.weight(1.05f)
            )
            StatementMoneyR374(
                balanceText,
                balance?.toDouble(),
                modifier = Modifier.weight(1.05f)
            )
        }
    }
}

/**
 * Wraps content in a rounded card with the given corner radius, and that shape is used in both
 * modes. When aluminium mode is enabled, the modifier gets an aluminium plate with the mode's
 * dark, palette and flat settings plus the given depth. Otherwise the card uses the surface colour
 * with a 1 dp outline.
 */
@Composable
private fun StatementCardR374(
    modifier: Modifier,
    radius: Float,
    depth: Float,
    content: @Composable ColumnScope.() -> Unit,
) {
    val mode = LocalAluminiumMode.current
    val finalModifier = if (mode.enabled) {
        modifier.aluminiumPlate(
            mode.dark,
            radius,
            depth,
            palette = mode.palette,
            flat = mode.flat,
        )
    } else {
        modifier
    }
    val shape = RoundedCornerShape(radius.dp)
    // In aluminium mode the plate draws the card, so the surface stays transparent and borderless.
    val surface = if (mode.enabled) Color.Transparent else MaterialTheme.colorScheme.surface
    val border = if (mode.enabled) null else BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    Surface(finalModifier, shape, surface, border = border) {
        Column(content = content)
    }
}

/** Loads the period's snapshot for the owner and builds the statement view and its document from it. */
private fun loadStatement(guard: () -> Boolean, context: Context, owner: String, range: FinancialPeriodRange, query: StatementQueryR374): StatementResultR374 {
    // The screen's guard is passed as allowed for the load.
    val snapshot = ReportDataSourceR363.load(context, owner, range, allowed = guard)
    val view = CashStatementR374.build(snapshot)
    // The view and the document are both built from the same snapshot, and the query is stamped on
    // the result so the screen can tell whether it is still current.
    return StatementResultR374(query, view, CashStatementR374.document(snapshot, view))
}
