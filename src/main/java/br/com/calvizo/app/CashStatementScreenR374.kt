package br.com.calvizo.app

import android.app.DatePickerDialog
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun CashStatementScreenR374(owner: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // Evaluated on every call, not once. It passes only while the owner is unchanged and "reports"
    // is allowed.
    val currentGuard = remember(owner) {
        EffectiveAccessRuntime.currentSessionOwnerGuard(owner) {
            DriverHistoryStore.ownerUnchanged(owner) && EffectiveAccessRuntime.allows("reports")
        }
    }
    var permitted by remember(owner) { mutableStateOf(currentGuard()) }
    var period by remember(owner) { mutableStateOf(CashStatementPeriodR374.MONTH) }
    // `anchor` and `end` both start at today, so RANGE initially covers a single day.
    var anchor by remember(owner) { mutableStateOf(LocalDate.now()) }
    var end by remember(owner) { mutableStateOf(LocalDate.now()) }
    var revision by remember(owner) { mutableIntStateOf(0) }
    var requested by remember(owner) { mutableStateOf<StatementQueryR374?>(null) }
    var requestId by remember(owner) { mutableIntStateOf(0) }
    var result by remember(owner) { mutableStateOf<StatementResultR374?>(null) }
    var error by remember(owner) { mutableStateOf<String?>(null) }
    var loading by remember(owner) { mutableStateOf(false) }
    var help by remember(owner) { mutableStateOf<Pair<String, String>?>(null) }
    var exportDocument by remember(owner) {
        mutableStateOf<Pair<StatementResultR374, DriverDocumentActionR361?>?>(null)
    }
    // `revision` is included, so a data change alone, with the filters untouched, still makes an
    // older result stale.
    val query = StatementQueryR374(period, anchor, end, revision)
    val latestQuery by rememberUpdatedState(query)
    // Read on every composition, so a change of device time zone recomputes the range.
    val zone = ZoneId.systemDefault()
    // `null` whenever the period cannot be built, for any exception. Every consumer reads `null`
    // as invalid dates and shows the start-before-end message.
    val selectedRange = remember(query, zone) {
        runCatching { CashStatementR374.period(period, anchor, zone, end) }.getOrNull()
    }
    // A stale result is hidden rather than cleared. It only shows while it was loaded for exactly
    // the current filters and revision, and access still holds.
    val visible = result
        ?.takeIf { it.query == query && permitted }

    // Polls the guard every 250 ms. Once it fails, the result, the pending request and any open
    // export are cleared and the loop stops. `permitted` is never set back to true for the same
    // owner; only a new `owner` re-creates this state.
    LaunchedEffect(owner) {
        // If access was already denied when this screen was first composed, no polling is needed
        // because nothing can be shown.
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

    // Any matching change in these preference files bumps `revision`. Because `revision` is part
    // of `query`, a displayed result stops matching and is hidden until Visualizar is tapped
    // again.
    DisposableEffect(owner) {
        val files = listOf(
            "drivemax",
            "private_trip_ledger",
            "private_trip_quotes",
            "wallet_adjustments_r359",
            "report_facts_r363"
        ).map { context.getSharedPreferences(it, Context.MODE_PRIVATE) }
        // The listener is captured by `onDispose`, so it stays referenced for as long as it is
        // registered.
        val listener =
            SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (
                    key == null ||
                    key.contains(owner) ||
                    key.startsWith("driver_ledger_") ||
                    key.startsWith("refinement_")
                ) {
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
        // A request made for the current filters is kept; `visualize` sets `requested` without
        // changing `query`.
        if (requested != query) {
            requested = null
            error = null
            loading = false
        }
    }

    // Keyed on `requestId` so that tapping Visualizar again with the same filters reloads instead
    // of being a no-op.
    LaunchedEffect(requested, query, requestId) {
        val current = requested ?: return@LaunchedEffect
        // Ignores a request left over from earlier filters; the `query` effect above drops it.
        if (current != query) return@LaunchedEffect
        // The previous result is cleared before loading, so an outdated statement never shows
        // beside a new error.
        result = null
        error = null
        val range = selectedRange
        // The dates can become invalid after the request was made, so the range is checked again
        // here.
        if (range == null) {
            error = "Confira as datas: o início deve ser anterior ou igual ao fim."
            return@LaunchedEffect
        }
        loading = true
        try {
            val loaded = withContext(Dispatchers.IO) {
                loadStatement(currentGuard, context, owner, range, current)
            }
            // The load may outlive a filter change or a loss of access. `latestQuery` reads the
            // newest composed query, not the captured one, so a late result for old filters is
            // discarded.
            if (currentGuard() && latestQuery == current) result = loaded
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (currentGuard() && latestQuery == current) {
                error = "Não foi possível conferir os registros. " +
                    "Toque em Visualizar para tentar novamente."
            }
        } finally {
            // When the filters changed mid-load, the `query` effect has already reset `loading`
            // for the new filters, so only the still-current request clears it.
            if (latestQuery == current) loading = false
        }
    }

    // Starts a load for the current filters. The actual work runs in the keyed effect above.
    fun visualize() {
        // Ignored while a load is running or access is gone. The buttons are also disabled in that
        // case, but shortcuts call this directly.
        if (!currentGuard() || loading) return
        result = null
        error = null

        val range = selectedRange
        if (range == null) {
            error = "Confira as datas: o início deve ser anterior ou igual ao fim."
            return
        }
        requested = query
        // Always bumped, even when `requested` already equals `query`, so the load effect
        // restarts.
        requestId += 1
    }

    // `DatePickerDialog` counts months from 0, so March is passed as 2 and returned as 2 + 1 = 3.
    fun date(initial: LocalDate, onPicked: (LocalDate) -> Unit) {
        DatePickerDialog(
            context,
            { _, year, month, day -> onPicked(LocalDate.of(year, month + 1, day)) },
            initial.year,
            initial.monthValue - 1,
            initial.dayOfMonth
        ).show()
    }

    // The preview stays usable only while access holds and the filters still match the exported
    // result.
    exportDocument?.let { (displayed, action) ->
        val exportQuery = displayed.query
        ReportPreviewR363(
            owner = owner,
            document = displayed.document,
            current = { currentGuard() && latestQuery == exportQuery },
            action = action,
            onDismiss = {
                exportDocument = null
            }
        )
    }

    help?.let {
        AlertDialog(
            onDismissRequest = { help = null },
            confirmButton = { TextButton(onClick = { help = null }) { Text("OK") } },
            title = { Text(it.first) },
            text = { Text(it.second) }
        )
    }
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // The period filters sit at the top of the scrolling column.
    fun scrollFiltersIntoView() {
        scope.launch { scrollState.animateScrollTo(0) }
    }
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
                CashStatementPeriodR374.entries.forEach { item ->
                    val label = when (item) {
                        CashStatementPeriodR374.DAY -> "Dia"
                        CashStatementPeriodR374.RANGE -> "Período"
                        CashStatementPeriodR374.MONTH -> "Mês"
                        CashStatementPeriodR374.SEMESTER -> "Semes."
                        CashStatementPeriodR374.YEAR -> "Ano"
                    }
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
            when (period) {
                CashStatementPeriodR374.DAY -> {
                    StatementDateButtonR374(
                        label = "Data",
                        value = anchor.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                    ) {
                        date(anchor) { anchor = it }
                    }
                }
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
                CashStatementPeriodR374.MONTH -> {
                    StatementDateButtonR374(
                        label = "Mês",
                        value = anchor.format(DateTimeFormatter.ofPattern("MMMM / yyyy", Locale("pt", "BR")))
                            .replaceFirstChar { it.titlecase() }
                    ) {
                        date(anchor) { anchor = it }
                    }
                }
                CashStatementPeriodR374.SEMESTER -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                        // Remembered only inside this branch, so the menu closes whenever the
                        // period type changes.
                        var semester by remember { mutableStateOf(false) }
                        // The first half is months 1–6. Choosing a half moves `anchor` to 1
                        // January or 1 July of the same year.
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            StatementDateButtonR374(
                                label = "Semestre",
                                value = if (anchor.monthValue <= 6) "1º semestre" else "2º semestre",
                                showCalendar = false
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
                        StatementYearButtonR374(anchor.year, Modifier.weight(1f)) {
                            // `withYear` moves 29 February to 28 February in a non-leap year.
                            anchor = anchor.withYear(it)
                        }
                    }
                }
                CashStatementPeriodR374.YEAR -> {
                    StatementYearButtonR374(anchor.year) { anchor = anchor.withYear(it) }
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                DriveMaxButton(
                    onClick = { visualize() },
                    enabled = selectedRange != null && !loading,
                    modifier = Modifier.weight(1f).testTag("statement-view-r374")
                ) {
                    Icon(Icons.Outlined.Visibility, null, modifier = Modifier.size(17.dp))
                    Spacer(Modifier.width(7.dp))
                    Text(if (loading) "Aguarde…" else "Visualizar", fontSize = 13.sp, maxLines = 1)
                }
                // The guard is checked again at click time, because it can fail between polls. A
                // null action opens the preview without printing.
                DriveMaxOutlinedButton(
                    onClick = { visible?.takeIf { currentGuard() }?.let { exportDocument = it to null } },
                    enabled = visible != null && !loading,
                    modifier = Modifier.testTag("statement-pdf-r374")
                ) { Text("PDF") }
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
            // Shown while editing as well, before any request; the Visualizar button is disabled
            // in this state.
            if (selectedRange == null) {
                Text("Confira as datas: o início deve ser anterior ou igual ao fim.",
                    color = MaterialTheme.colorScheme.error)
            }
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            // The hint appears only when nothing else (result, progress or error) occupies this
            // space.
            if (visible == null && !loading && error == null && selectedRange != null) {
                Text(
                    "Selecione o período e toque em Visualizar.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            visible?.let { data ->
                StatementCardR374(Modifier.fillMaxWidth(), padding = 16.dp, spacing = 4.dp) {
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
                                Text(
                                    CashStatementR374.title(period, data.range),
                                    fontSize = 19.sp,
                                    fontWeight = FontWeight.Bold,
                                    softWrap = false,
                                    maxLines = 1
                                )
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
                            // The colour follows the balance's own sign. A null balance passes no
                            // sign and shows as not informed.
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
                            // Adds the Portuguese plural "s" for every count except 1, including
                            // 0.
                            Text(
                                "${data.rows.size} registro${if (data.rows.size == 1) "" else "s"}",
                                fontSize = 11.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1
                            )
                        }
                        Column(Modifier.fillMaxWidth()) {
                            StatementRowR374(
                                "Data", "Descrição", "Entr./Saída", "Saldo", true
                            )
                            HorizontalDivider()
                            data.rows.forEach { row ->
                                val dateText = row.date.format(DateTimeFormatter.ofPattern("dd/MM"))
                                // The sign is drawn separately and only the magnitude is
                                // formatted: −1 050 cents shows as "−" followed by 1 050
                                // formatted. `negateExact` throws on `Long.MIN_VALUE` instead of
                                // wrapping. An unknown amount shows "—".
                                val movementText = row.signedCents?.let {
                                    (if (it < 0) "−" else "+") +
                                        DisplayAmounts.moneyCents(if (it < 0) Math.negateExact(it) else it)
                                } ?: "—"
                                val balanceText = row.balanceCents?.let(DisplayAmounts::moneyCents) ?: "—"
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
                        // Partial totals point to the notes gathered during loading, one per line.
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

    // These shortcuts mirror the on-screen buttons' enabled rules and re-check the guard before
    // exporting.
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
            visible?.takeIf { currentGuard() }?.let { exportDocument = it to null }
        },
        PageShortcutActionR361(
            "print",
            "Imprimir",
            Icons.Outlined.Print,
            permitted && visible != null && !loading
        ) {
            visible?.takeIf { currentGuard() }?.let {
                exportDocument = it to DriverDocumentActionR361.PRINT
            }
        }
    )
    // Hidden while a preview or help dialog is open. The token is scoped per owner.
    PageShortcutR361(
        actions = primaryActions,
        contentDescription = "Atalhos do Extrato",
        ownerToken = "statement:$owner",
        visible = permitted && exportDocument == null && help == null
    )
}
