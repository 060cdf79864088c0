/*
 * Renders a debug-only panel where an administrator starts a sandbox checkout with the payment
 * provider for a chosen period and follows the status of the resulting order. A LaunchedEffect
 * keyed on revision, refreshSignal and resumed does the loading. It reads the identity before and
 * after reading the configuration, decides whether the panel is available, and refreshes the
 * tracked order. Lifecycle pause and resume, and the refresh button, bump revision, so results
 * from an earlier run count as stale. Before writing state, the effect and the button handlers go
 * through current(), which ties together the revision stamp, owner, session guard, resumed flag
 * and activity liveness. fail() reports errors and drops authorization on 401 or 403.
 */
package br.com.calvizo.app

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun ProviderPaymentTestPanel(auth: AuthRepository, refreshSignal: String, onAuthorizationLost: () -> Unit) {
    // This check returns before any remember call, so when it fails no repository, launcher or
    // lifecycle observer is ever created.
    if (!BuildConfig.DEBUG || !DistributionPolicy.externalCheckoutAllowed) return
    val context = LocalContext.current
    val activity = context as? Activity
    val coroutine = rememberCoroutineScope()
    val payments = remember(auth) { PaymentRepository(auth, providerTest = true) }
    val launcher = remember(context) { BrowserCheckoutLauncher(context) }
    // Closes the launcher when the panel leaves composition, and also when a new context makes
    // remember build a replacement launcher.
    DisposableEffect(launcher) { onDispose { launcher.close() } }
    var expanded by rememberCollapsedMenu("provider-payment-test", auth)
    var revision by remember { mutableIntStateOf(0) }
    // Several states are kept as MutableState holders as well as delegates, so that current(),
    // fail() and the checkout coroutine can read and write them outside this scope.
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val availableState = remember { mutableStateOf(false) }
    var available by availableState
    val loadedOwnerState = remember { mutableStateOf("") }
    var loadedOwner by loadedOwnerState
    val guardState = remember { mutableStateOf<() -> Boolean>({ false }) }
    var guard by guardState
    val statusState = remember { mutableStateOf<JSONObject?>(null) }
    var status by statusState
    val reportState = remember { mutableStateOf("") }
    var report by reportState
    // The period, the checkout ids and the tracked order are saveable, so an ongoing checkout
    // keeps its request id, key and order across activity recreation.
    var months by rememberSaveable { mutableIntStateOf(1) }
    var checkoutOwner by rememberSaveable { mutableStateOf("") }
    var checkoutRequest by rememberSaveable { mutableStateOf("") }
    var checkoutKey by rememberSaveable { mutableStateOf("") }
    val trackedOrderState = rememberSaveable { mutableStateOf("") }
    var trackedOrder by trackedOrderState
    val owner = context as? LifecycleOwner
    val lifecycle = owner?.lifecycle
    // If the context is not a LifecycleOwner, this starts false and no observer ever sets it to
    // true, so the load effect returns without doing anything.
    val resumedState = remember { mutableStateOf(lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true) }
    var resumed by resumedState
    // Coroutines read the latest revision through this holder, so comparing it with the revision a
    // run started with shows whether a bump happened during a suspension.
    val latestRevisionState = rememberUpdatedState(revision)
    val latestRevision by latestRevisionState
    DisposableEffect(lifecycle) {
        // Every pause/resume bumps the revision so that in-flight results are discarded.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) { resumed = false; available = false; guard = { false }; status = null; revision += 1 }
            if (event == Lifecycle.Event.ON_RESUME) { resumed = true; revision += 1 }
        }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }
    fun current(startedRevision: Int, requestOwner: String) = current(activity, latestRevisionState, loadedOwnerState, guardState, resumedState, startedRevision, requestOwner)
    fun abort(error: Exception) = fail(onAuthorizationLost, reportState, availableState, loadedOwnerState, statusState, error)
    // Bumping revision restarts the LaunchedEffect and cancels the running load, so the bump is
    // skipped while loading.
    fun refresh() { if (!loading) revision += 1 }
    // A change of any key cancels this block and starts a new one. A cancelled run rethrows, and
    // its finally leaves loading alone because the revision has moved on.
    LaunchedEffect(revision, refreshSignal, resumed) {
        if (!resumed) return@LaunchedEffect
        val startedRevision = revision; loading = true; available = false; status = null; report = ""
        try {
            val access = withContext(Dispatchers.IO) { payments.identity() }
            if (!access.administrator) throw AuthFailure("Verificação restrita ao Administrativo.", 403)
            val environment = withContext(Dispatchers.IO) { payments.configuration() }
            // Reading the identity a second time after the configuration call catches an owner
            // switch or a lost administrator role in between. Either case throws 403, and abort
            // then clears state and calls onAuthorizationLost.
            val confirmation = withContext(Dispatchers.IO) { payments.identity() }
            if (access.owner != confirmation.owner || !confirmation.administrator) throw AuthFailure("Atualize o acesso administrativo.", 403)
            if (startedRevision != latestRevision || !resumed) return@LaunchedEffect
            // Saved checkout data that belongs to another account is discarded, so a new owner
            // neither reuses its request ids nor tracks its order.
            if (checkoutOwner.isNotBlank() && checkoutOwner != access.owner) { checkoutOwner = ""; checkoutRequest = ""; checkoutKey = ""; trackedOrder = "" }
            // The guard captured here is checked by every later current() call, so the panel stops
            // accepting results as soon as the session guard returns false.
            loadedOwner = access.owner; guard = auth.sessionGuard()
            available = ProviderPaymentTestRules.configured(environment.optString("environment"), environment.optString("mode"), environment.opt("configured"), access.administrator)
            if (!available) report = "A verificação de pagamento está fechada. Seus pagamentos e benefícios atuais permanecem preservados."
            // The tracked order is refreshed only when one is saved and it passes
            // PaymentRules.validRequest; otherwise the load ends here.
            if (!available || !PaymentRules.validRequest(trackedOrder)) return@LaunchedEffect
            val updated = withContext(Dispatchers.IO) { payments.refresh(trackedOrder, administrator = true, expectedOwner = access.owner) }
            if (current(startedRevision, access.owner)) status = updated
        } catch (error: CancellationException) { throw error }
        catch (error: Exception) { if (startedRevision == latestRevision) abort(error) }
        finally { if (startedRevision == latestRevision) loading = false }
    }
    RefinedCard {
        OutlinedButton(onClick = { expanded = !expanded }, modifier = Modifier.fillMaxWidth()) {
            Text(if (expanded) "Fechar verificação de pagamento" else "Verificação de pagamento", fontWeight = FontWeight.Bold)
        }
        if (!expanded) return@RefinedCard
        Spacer(Modifier.height(10.dp))
        Text("Verificação interna da Cakto", fontWeight = FontWeight.Bold)
        Text("Este painel é acessado sem cópia local do segredo e não aparece para contas comuns.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 10.dp))
        if (report.isNotBlank()) Text(report, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 8.dp))
        // The period and checkout controls stay hidden until a load has finished with the panel
        // available.
        if (loading || !available) return@RefinedCard
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Choosing a period clears the saved checkout when the panel is current, so the next
            // start generates new request ids. The months value changes either way.
            DriveMaxOutlinedButton(onClick = { months = 1; if (current(revision, loadedOwner)) { checkoutOwner = ""; checkoutRequest = ""; checkoutKey = ""; trackedOrder = ""; status = null; report = "" } }, enabled = !loading && available) { Text("1 mês") }
            Spacer(Modifier.width(8.dp))
            ProviderTestPeriod(months, !loading && available) { months = it; if (current(revision, loadedOwner)) { checkoutOwner = ""; checkoutRequest = ""; checkoutKey = ""; trackedOrder = ""; status = null; report = "" } }
        }
        Text("Use a opção de 1 mês para cancelar antes da renovação.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 8.dp))
        // The revision and owner are captured at click time, so the launched coroutine can tell
        // whether a pause, refresh or owner change happened after the click.
        Button(onClick = {
            if (!current(revision, loadedOwner)) return@Button
            if (checkoutOwner != loadedOwner) { checkoutOwner = loadedOwner; checkoutRequest = UUID.randomUUID().toString(); checkoutKey = UUID.randomUUID().toString() }
            loading = true; report = ""; val activeRevision = revision; val expectedOwner = loadedOwner
            // A retried start for the same owner and period re-sends the same request id.
            coroutine.launch { runProviderPaymentTest(activeRevision, expectedOwner, launcher, payments, PaymentCheckoutRequest(checkoutRequest, PaymentRules.plans.getValue(months), expectedOwner), activity, latestRevisionState, loadedOwnerState, guardState, resumedState, trackedOrderState, reportState, onAuthorizationLost, availableState, statusState, loadingState) }
        }, enabled = !loading && available, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("Iniciar verificação de $months ${if (months == 1) "mês" else "meses"}") }
        OutlinedButton(onClick = { refresh() }, enabled = !loading && available, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("Atualizar confirmação autorizada") }
        status?.let {
            Spacer(Modifier.height(10.dp))
            // The tracked order's plan and its state as the provider reports it in the sandbox.
            Text(PaymentRules.labels[it.optString("plan")] ?: it.optString("plan"), fontWeight = FontWeight.Bold)
            Text(PaymentRules.status(it.optString("status"), "sandbox"))
        }
    }
}

@Composable
fun ProviderTestPeriod(months: Int, enabled: Boolean, onSelected: (Int) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        DriveMaxOutlinedButton(onClick = { expanded = true }, enabled = enabled, content = { Text(PaymentRules.labels[PaymentRules.plans[months]].orEmpty()) })
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            listOf(1, 6, 12).forEach { value -> DropdownMenuItem(text = { Text(PaymentRules.labels[PaymentRules.plans[value]].orEmpty()) }, onClick = { expanded = false; onSelected(value) }, enabled = enabled) }
        }
    }
}

/**
 * True only when all six checks pass. A null activity counts as alive. For example, a run stamped
 * with revision 3, after a pause bumps revision to 4, gets false and its result is discarded.
 */
internal fun current(activity: Activity?, currentRevision: State<Int>, owner: MutableState<String>, guard: MutableState<() -> Boolean>, resumed: MutableState<Boolean>, stamp: Int, expected: String): Boolean =
    stamp == currentRevision.value && expected == owner.value && guard.value() && resumed.value && !(activity?.isFinishing ?: false) && !(activity?.isDestroyed ?: false)

/**
 * Always sets the generic notice. Only an AuthFailure with status 401 or 403 also closes the
 * panel, clears the owner and status, and calls onAuthorizationLost. Any other error keeps
 * whatever availability the load had already set.
 */
internal fun fail(onAuthorizationLost: () -> Unit, notice: MutableState<String>, enabled: MutableState<Boolean>, owner: MutableState<String>, result: MutableState<JSONObject?>, error: Exception) {
    notice.value = "Não foi possível concluir a verificação. Confira a situação antes de tentar novamente."
    if (error is AuthFailure && error.status in setOf(401, 403)) { enabled.value = false; owner.value = ""; result.value = null; onAuthorizationLost() }
}
