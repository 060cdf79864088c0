/*
 * Shows a collapsible Pix payment section for one account: a paid-plan quote button, the selected
 * quote's panel and a paged list of earlier orders. The outer function returns early for a
 * rejected channel or a blank account. Otherwise it keys the content so all remembered state
 * resets per repository, account and months. Loading runs in a LaunchedEffect on Dispatchers.IO:
 * configuration first, then a page of orders, then a refresh of any quote selected before the run.
 * Every job captures a generation stamp, and reload, ON_STOP, collapse and dispose move the
 * generation on or clear alive, so late results are dropped. Failures go through
 * failManualPixSelection.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ManualPixCustomerSection(
    repository: ManualPixRepository,
    months: Int,
    activeAccountKey: String,
    isCurrent: () -> Boolean,
    qrEncoder: ManualPixQrEncoder = ZxingManualPixQrEncoder
) {
    if (!repository.allowedChannel() || activeAccountKey.isBlank()) return
    // Because of key, a change of repository, account or months throws away the offset, stamps,
    // page and selected quote, so one account's orders never carry over to another.
    key(repository, activeAccountKey, months) {
        ManualPixCustomerContent(repository, months, activeAccountKey, isCurrent, qrEncoder)
    }
}

@Composable
private fun ManualPixCustomerContent(
    repository: ManualPixRepository,
    months: Int,
    owner: String,
    isCurrent: () -> Boolean,
    qrEncoder: ManualPixQrEncoder
) {
    val language = LocalAppLanguage.current
    val en = language == "en"
    // Only 1, 6 and 12 months map to a plan; any other value gives null, which hides the quote
    // button but still lists earlier orders.
    val planId = when (months) {
        1 -> "premium_monthly"
        6 -> "premium_semiannual"
        12 -> "premium_annual"
        else -> null
    }
    val scope = rememberCoroutineScope()
    // Guards run long after composition, so they read the newest isCurrent passed in rather than
    // the one captured when the job started.
    val liveGuard = rememberUpdatedState(isCurrent)
    val alive = remember { AtomicBoolean(true) }
    // Plain atomics rather than Compose state, so changing them causes no recomposition. They are
    // read from guard lambdas on IO threads.
    val generation = remember { AtomicLong() }
    val expandedState = rememberCollapsedMenu("manual-pix-customer", repository, owner, months)
    var expanded by expandedState
    // Only an effect key: bumping it restarts the load even when nothing else changed.
    var reloadKey by remember { mutableIntStateOf(0) }
    val offsetState = remember { mutableIntStateOf(0) }
    var offset by offsetState
    val configState = remember { mutableStateOf<ManualPixConfiguration?>(null) }
    var config by configState
    val pageState = remember { mutableStateOf<ManualPixPage?>(null) }
    var pageValue by pageState
    val quoteState = remember { mutableStateOf<ManualPixQuote?>(null) }
    var selectedQuote by quoteState
    // Holds the stamp the selected quote was fetched under, so the panel guard checks that stamp
    // and not a later one.
    val generationState = remember { mutableLongStateOf(-1L) }
    var selectedGeneration by generationState
    // Starts true because the effect begins loading on first composition.
    val busyState = remember { mutableStateOf(true) }
    var busy by busyState
    val messageState = remember { mutableStateOf("") }
    var message by messageState

    // A result is applied only while composed, for the same generation and while the caller still accepts it.
    fun current(stamp: Long) = alive.get() &&
        generation.get() == stamp &&
        runCatching { liveGuard.value() }.getOrDefault(false)

    // The increment comes first, so jobs still holding the old stamp fail their guard before the
    // restarted effect reads the new value. For example, stamp 3 in flight, Refresh makes it 4,
    // and the late result of 3 is ignored.
    fun reload() {
        generation.incrementAndGet()
        busy = true
        reloadKey += 1
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // ON_STOP moves the generation on and drops quote, page and configuration so nothing stale
    // stays loaded in the background, and ON_RESUME loads again.
    DisposableEffect(lifecycle, alive) {
        alive.set(true)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                generation.incrementAndGet()
                selectedQuote = null
                pageValue = null
                config = null
                busy = false
            }
            if (event == Lifecycle.Event.ON_RESUME) reload()
        }
        lifecycle.addObserver(observer)
        // Clearing alive makes every guard fail after leaving composition, even one whose stamp
        // still matches.
        onDispose {
            alive.set(false)
            lifecycle.removeObserver(observer)
        }
    }
    // The State holders themselves are passed, not their values, so the helper can write them.
    fun showFailure(error: Exception) = failManualPixSelection(quoteState, pageState, configState, expandedState, en, messageState, error)

    LaunchedEffect(repository, owner, months, reloadKey, offset) {
        val stamp = generation.get()
        val guard = { current(stamp) }
        // Captured before clearing, so this run can re-fetch the same quote after the reload while
        // no stale quote shows during loading.
        val refreshQuote = selectedQuote
        selectedQuote = null; busy = true; message = ""
        // Set when the configuration could not be loaded; previous orders are still listed.
        var fallback = false
        try {
            val loadedConfig = try {
                withContext(Dispatchers.IO) { loadManualPixConfiguration(repository, owner, guard) }
            } catch (error: ManualPixFailure) {
                // 401 and 403 go to the outer catch, which clears the session data. Any other
                // ManualPixFailure becomes a fallback configuration built with false, and errors
                // of other types reach the outer catch directly.
                if (error.status in setOf(401, 403)) throw error
                fallback = true
                ManualPixConfiguration(false)
            }
            // Checked after the suspending call: if a reload, stop or dispose happened meanwhile,
            // the run leaves without touching state. Its finally also skips busy, which the newer
            // run owns.
            if (!guard()) return@LaunchedEffect
            if (!loadedConfig.supported) {
                config = loadedConfig
                pageValue = null
                return@LaunchedEffect
            }
            val result = withContext(Dispatchers.IO) { loadManualPixPage(repository, owner, guard, offsetState) }
            val updated = if (refreshQuote != null) {
                withContext(Dispatchers.IO) { refreshManualPixQuote(repository, refreshQuote, owner, guard) }
            } else {
                null
            }
            // All results are written together under one guard, so values from an outdated stamp
            // never mix with fresh ones.
            if (guard()) {
                config = loadedConfig
                pageValue = result
                selectedQuote = updated
                selectedGeneration = stamp
                if (fallback) {
                    message = t(en, "Não foi possível preparar uma nova cotação. Seus pedidos anteriores continuam disponíveis.", "Could not prepare a new quote. Your previous orders remain available.")
                }
            }
        } catch (error: Exception) {
            // An error from an outdated run is dropped silently.
            if (guard()) showFailure(error)
        } finally {
            if (guard()) busy = false
        }
    }

    val currentConfig = config
    val visibleOrders = pageValue?.orders.orEmpty()
    // The whole section disappears when there is no enabled configuration, no orders and no
    // selected quote, for example after ON_STOP has cleared them.
    if ((currentConfig == null || !currentConfig.enabled) && visibleOrders.isEmpty() && selectedQuote == null) return

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Expanding reloads. Collapsing moves the generation on so pending loads and selections
        // discard their results, and it clears busy itself because their guarded finally blocks
        // will not.
        RefinedMenu(
            label = t(en, "Pix próprio", "Pix transfer"),
            icon = Icons.Outlined.QrCode,
            expanded = expanded,
            onClick = {
                expanded = !expanded
                if (expanded) reload() else { generation.incrementAndGet(); selectedQuote = null; busy = false }
            }
        )
        if (expanded) {
            Text(
                t(en, "Confira o valor da cotação antes de pagar. O comprovante é conferido manualmente.", "Check the quoted price before paying. Payment receipts are reviewed manually."),
                style = MaterialTheme.typography.bodySmall
            )
            // The click ignores repeats while busy and captures the stamp before launching. It
            // hands the State holders to selectManualPixQuote so that function can write the
            // result.
            if (currentConfig?.enabled == true && planId != null) DriveMaxButton(
                onClick = {
                    if (busy) return@DriveMaxButton
                    busy = true; message = ""; selectedQuote = null
                    val stamp = generation.get(); val guard = { current(stamp) }
                    scope.launch { selectManualPixQuote(guard, stamp, repository, planId, owner, quoteState, generationState, pageState, configState, expandedState, en, messageState, busyState) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) { Text(t(en, "Consultar valor e gerar Pix", "Check price and generate Pix")) }
            else Text(
                t(en, "Novas cotações estão indisponíveis. Consulte seus pedidos anteriores.", "New quotes are unavailable. View your previous orders."),
                style = MaterialTheme.typography.bodySmall
            )
            // The panel's guard needs both the original stamp still current and this same quote
            // still selected, so actions for a replaced quote are ignored. Its reload callback
            // does nothing while busy.
            selectedQuote?.let { quote ->
                val quoteStamp = selectedGeneration
                ManualPixPanel(
                    quote,
                    owner,
                    qrEncoder,
                    { current(quoteStamp) && selectedQuote?.quoteId == quote.quoteId },
                    { if (!busy) reload() }
                )
            }
            if (visibleOrders.isNotEmpty()) Text(t(en, "Meus pedidos Pix", "My Pix orders"), style = MaterialTheme.typography.titleMedium)
            visibleOrders.forEach { order ->
                RefinedCard {
                    Text(order.quoteId, style = MaterialTheme.typography.bodyMedium)
                    // Same pattern as the quote button: the stamp is taken at click time, the
                    // fetch runs on IO, and the result or error applies only while that stamp is
                    // current.
                    DriveMaxOutlinedButton(
                        onClick = {
                            if (busy) return@DriveMaxOutlinedButton
                            busy = true; message = ""; selectedQuote = null
                            val stamp = generation.get(); val guard = { current(stamp) }
                            scope.launch {
                                try {
                                    val value = withContext(Dispatchers.IO) {
                                        fetchManualPixQuote(repository, order.quoteId, owner, guard)
                                    }
                                    // Ties the panel guard to this fetch's stamp.
                                    if (guard()) { selectedQuote = value; selectedGeneration = stamp }
                                } catch (error: Exception) {
                                    if (guard()) showFailure(error)
                                } finally {
                                    if (guard()) busy = false
                                }
                            }
                        },
                        enabled = !busy
                    ) { Text(t(en, "Ver pedido", "View order")) }
                }
            }
            // Steps back 100 but never below 0; for example, offset 50 becomes 0.
            if (offset > 0) DriveMaxOutlinedButton(onClick = { offset = (offset - 100).coerceAtLeast(0); reload() }, enabled = !busy) { Text(t(en, "Anteriores", "Previous")) }
            // Enabled only up to 9,999,899, so the offset after adding 100 stays at most
            // 9,999,999.
            if (pageValue?.hasMore == true) DriveMaxOutlinedButton(onClick = { offset += 100; reload() }, enabled = !busy && offset <= 9_999_899) { Text(t(en, "Próximos", "Next")) }
            DriveMaxOutlinedButton(onClick = { reload() }, enabled = !busy) { Text(t(en, "Atualizar cotações", "Refresh quotes")) }
            if (busy) Text(t(en, "Conferindo seus pedidos…", "Checking your orders…"), style = MaterialTheme.typography.bodySmall)
            if (message.isNotBlank()) Text(message, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Returns eng when en is true, else pt.
 */
private fun t(en: Boolean, pt: String, eng: String) = if (en) eng else pt

/**
 * For a 401 or 403 it clears quote, page and configuration and collapses the menu. Otherwise
 * loaded data stays, and only the notice is set according to the failure kind.
 */
internal fun failManualPixSelection(selected: MutableState<ManualPixQuote?>, page: MutableState<ManualPixPage?>, configuration: MutableState<ManualPixConfiguration?>, expanded: MutableState<Boolean>, en: Boolean, notice: MutableState<String>, error: Exception) {
    val failure = error as? ManualPixFailure
    // A non-ManualPixFailure gives a null failure, whose status is not in the set, so it takes the
    // generic-message branch.
    if (failure?.status in setOf(401, 403)) {
        selected.value = null
        page.value = null
        configuration.value = null
        expanded.value = false
        notice.value = t(en, "A sessão mudou. Entre novamente para consultar seus pagamentos.", "Your session changed. Sign in again to view your payments.")
    } else {
        notice.value = when (failure?.kind) {
            ManualPixFailureKind.BUSY -> t(en, "Aguarde a consulta em andamento.", "Please wait for the current request.")
            ManualPixFailureKind.DISABLED -> t(en, "Novas cotações estão indisponíveis. As anteriores continuam preservadas.", "New quotes are unavailable. Previous orders remain preserved.")
            else -> t(en, "Não foi possível conferir o Pix. Atualize antes de tentar novamente.", "Could not verify Pix. Refresh before trying again.")
        }
    }
}
