/*
 * Keeps one shared Play billing session that a Compose UI reads through `state`. `bind` creates a
 * main-thread scope, a repository and a connection, then returns a cleanup lambda. `refresh` loads
 * configuration on IO, connects, keeps only offers for configured plans and then silently restores
 * purchases. `process` sends each eligible purchase to the backend, one at a time under a mutex.
 * `buy` fetches the configuration again and checks the account and the price before it launches
 * the purchase flow. Each callback captures `generation` when it starts and drops its result if a
 * later bind or unbind has changed it.
 */
package br.com.calvizo.app

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object PlayBillingRuntime {
    /**
     * Writers always replace the whole value with a copy, so the UI never sees fields from two
     * different updates.
     */
    var state by mutableStateOf(PlayBillingScreenState())
        private set

    private var scope: CoroutineScope? = null
    internal var connection: PlayBillingConnection? = null
    private var repository: PlayBillingRepository? = null
    private var auth: AuthRepository? = null

    // Only one purchase is verified with the backend at a time.
    internal val reconciliation = Mutex()

    // Bumped on unbind so callbacks from an older binding are ignored.
    internal var generation = 0
    /**
     * Tokens whose verification has been launched; `add` returning false skips a token that a
     * restore and a purchase callback deliver at the same time.
     */
    private val inFlight = mutableSetOf<String>()

    fun bind(
        context: Context,
        auth: AuthRepository,
    ): () -> Unit {
        // Incrementing here invalidates callbacks from any earlier binding, even one whose cleanup
        // never ran.
        val epoch = ++generation
        // SupervisorJob keeps one failed verification from cancelling the other coroutines, and
        // Main means every state write happens on the main thread.
        val parent = CoroutineScope(Dispatchers.Main + SupervisorJob())
        this.scope = parent
        this.repository = PlayBillingRepository(auth)
        this.auth = auth
        connection = createPlayBillingConnection(context) { purchases, error ->
            bindResult(epoch, purchases, error)
        }
        refresh()
        // The returned cleanup acts only while no later bind has happened, so an old disposer
        // cannot tear down the current binding.
        return { unbindCleanup(epoch) }
    }

    private fun bindResult(
        epoch: Int,
        purchases: List<PlayPurchase>?,
        error: String?,
    ) {
        // A callback captured at epoch 3 that arrives after a rebind to epoch 4 stops here.
        if (epoch != generation) return

        state = state.copy(
            busy = false,
            error = error.orEmpty(),
        )
        // A null list skips processing; an empty list reaches `process` but does nothing.
        purchases?.let { process(it, epoch) }
    }

    private fun unbindCleanup(epoch: Int) {
        if (epoch != generation) return

        // Bumping before close and cancel means any callback fired during teardown sees a
        // mismatched epoch.
        generation += 1
        connection?.close()
        scope?.cancel()
        scope = null
        connection = null
        repository = null
        auth = null
        state = PlayBillingScreenState()
        inFlight.clear()
    }

    /**
     * Only an AuthFailure with status 401 or 403 gets the account message; every other exception
     * gets the generic text, so exception messages never reach the state.
     */
    internal fun safeError(error: Exception): String =
        if ((error as? AuthFailure)?.status in setOf(401, 403)) {
            "Entre na sua conta e confira o cadastro e os termos antes de continuar."
        } else {
            "A contratação não está disponível no momento. Atualize ou procure o suporte."
        }

    fun onResume() {
        // Clears a `busy` that `buy` may have left true after it launched the purchase flow.
        state = state.copy(busy = false)
        refresh()
    }

    fun refresh() {
        val epoch = generation
        // Does nothing before bind or after unbind, because the repository is null then.
        val repo = repository ?: return
        scope?.launch {
            try {
                val context = withContext(Dispatchers.IO) { repo.configuration() }
                if (epoch != generation) return@launch
                // Replaces the whole state, which drops old offers, notice and error, and keeps
                // `busy` until `connect` answers.
                state = PlayBillingScreenState(context = context, busy = true)
                connection?.connect { offers, error ->
                    if (epoch != generation) return@connect
                    state = state.copy(
                        offers = offers.orEmpty().filter { it.plan in context.plans },
                        busy = false,
                        error = error.orEmpty(),
                    )
                    // A silent restore adds no notice when the purchase list is empty.
                    restore(true)
                }
            } catch (error: Exception) {
                // Cancellation from unbind is rethrown so it is not shown as an error.
                if (error is CancellationException) throw error
                if (epoch == generation) {
                    state = PlayBillingScreenState(error = safeError(error))
                }
            }
        }
    }

    fun restore(silent: Boolean = false) {
        val epoch = generation
        // Without loaded configuration this falls back to `refresh`, which later calls
        // `restore(true)` whatever `silent` was here.
        state.context ?: return refresh()
        connection?.restore { purchases, error ->
            if (epoch != generation) return@restore
            if (error != null) {
                state = state.copy(error = error)
            } else if (purchases.orEmpty().isEmpty() && !silent) {
                state = state.copy(notice = "Nenhuma compra ativa encontrada nesta conta Google.")
            } else {
                process(purchases.orEmpty(), epoch)
            }
        }
    }

    private fun process(purchases: List<PlayPurchase>, epoch: Int) {
        val context = state.context ?: return
        val repository = repository ?: return
        // At most the first 20 purchases are looked at; the rest are ignored.
        purchases.take(20).forEach { purchase ->
            if (purchase.products != listOf("drivemax_premium")) return@forEach
            if (purchase.pending) {
                state = state.copy(notice = "Pagamento pendente. O Premium será atualizado após a confirmação.")
                return@forEach
            }
            // A purchase that `maySubmit` rejects for the current context is never sent to the
            // backend.
            if (!PlayBillingRules.maySubmit(purchase, context)) {
                state = state.copy(error = "Confira a conta DriveMax que realizou esta compra antes de restaurar.")
                return@forEach
            }
            if (!inFlight.add(purchase.token)) return@forEach
            scope?.launch {
                try {
                    // Each coroutine starts at once, but the mutex makes the backend calls run one
                    // after another; with three tokens, the third waits for the first two.
                    val result = reconciliation.withLock {
                        withContext(Dispatchers.IO) { repository.verify(purchase, context) }
                    }
                    if (epoch != generation) return@launch
                    state = state.copy(
                        notice = if (result.granted) "Pagamento confirmado. Seu Premium foi atualizado." else "A validade desta compra foi atualizada.",
                        error = "",
                    )
                    // Refreshes effective access so the verified purchase shows up in the rest of
                    // the app.
                    EffectiveAccessRuntime.refresh(true)
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    if (epoch == generation) {
                        state = state.copy(
                            notice = "A compra será conferida novamente. Você também pode tocar em Restaurar.",
                            error = safeError(error),
                        )
                    }
                } finally {
                    // Skipped after unbind, because unbind has already cleared the set.
                    if (epoch == generation) inFlight.remove(purchase.token)
                }
            }
        }
    }

    fun buy(
        activity: Activity,
        offer: PlayOffer,
        visible: () -> Boolean,
    ) {
        // The context from before the network call is kept so its account id can be compared with
        // the fresh one.
        val snapshot = state.context ?: return
        val repository = repository ?: return
        // Ignores taps while busy and taps on an offer that is no longer in the current list.
        if (state.busy || offer !in state.offers) return
        val epoch = generation
        // `busy` blocks a second purchase until the connect callback or the catch clears it.
        state = state.copy(busy = true, notice = "", error = "")
        scope?.launch {
            try {
                val fresh = withContext(Dispatchers.IO) {
                    repository.configuration(
                        snapshot.owner,
                        offer.plan.id,
                    )
                }
                // An early return when the screen is hidden leaves `busy` set; the finally block
                // then clears it.
                if (epoch != generation || !visible()) return@launch
                state = state.copy(context = fresh)
                if (
                    !fresh.enabled ||
                    !fresh.legalAccepted ||
                    fresh.accountId != snapshot.accountId
                ) {
                    // The catch turns this through `safeError` into the account and terms message,
                    // because the status is 403.
                    throw AuthFailure("Confira o cadastro e os termos antes de continuar.", 403)
                }

                val connection = connection ?: return@launch
                connection.connect { offers, connectError ->
                    if (epoch != generation) return@connect
                    val plans = offers.orEmpty().filter { it.plan in fresh.plans }
                    state = state.copy(
                        context = fresh,
                        offers = plans,
                        busy = false,
                    )
                    if (!visible()) return@connect
                    connectError?.let {
                        state = state.copy(error = it)
                        return@connect
                    }
                    // `singleOrNull` gives null when the plan is missing and also when two offers
                    // share it, and both cases count as a change.
                    val current = offers.orEmpty().singleOrNull { it.plan == offer.plan }
                    // An offer shown at 9_990_000 micros that the store now prices at 12_990_000
                    // gets the notice, and no purchase is launched.
                    if (
                        current == null ||
                        current.priceMicros != offer.priceMicros ||
                        current.currency != offer.currency
                    ) {
                        state = state.copy(notice = "O preço ou a disponibilidade mudou. Confira e confirme novamente.")
                        return@connect
                    }
                    // A null result means the flow launched, so `busy` stays true until
                    // `bindResult` or `onResume` clears it.
                    val launchError = PlayBillingRuntime.connection?.buy(activity, current, fresh.accountId)
                    state =
                        if (launchError == null) {
                            state.copy(busy = true)
                        } else {
                            state.copy(error = launchError)
                        }
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (epoch == generation) state = state.copy(busy = false, error = safeError(error))
            } finally {
                // Clears `busy` when the screen went away during the work, such as after the
                // return at 190.
                if (epoch == generation && !visible()) state = state.copy(busy = false)
            }
        }
    }
}
