/*
 * Opens a payment checkout URL in an external browser once policy, URL and freshness checks pass.
 * open runs on the main dispatcher and first drops any earlier Custom Tabs binding through
 * release. It then probes installed apps to build a CheckoutBrowserChoice, and either starts a
 * chooser Intent or binds to the chosen browser's Custom Tabs service and launches the tab with
 * the session it gets back. The fields connection, pending and disposed are shared by open, the
 * service callbacks and close, and identity checks keep a stale connection from affecting the
 * current attempt.
 */
package br.com.calvizo.app

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

/**
 * Abre o checkout em um navegador externo, por Custom Tab ou pelo seletor de navegadores.
 *
 * [close] libera a conexão com o navegador e impede novos lançamentos.
 */
class BrowserCheckoutLauncher(private val context: Context) : PaymentCheckoutOpener {
    /**
     * Binding and unbinding both use this one context, because unbindService must be called on the
     * context that made the binding.
     */
    private val bindingContext: Context = context.applicationContext
    /**
     * The single connection treated as current. openCustomTab replaces it, and release or a failed
     * attempt clears it.
     */
    private var connection: CustomTabsServiceConnection? = null
    /**
     * The session wait of the attempt in progress. release cancels it, so a suspended open stops
     * waiting.
     */
    private var pending: CompletableDeferred<CustomTabsSession>? = null
    private var disposed = false

    override suspend fun open(checkout: PaymentCheckout, canLaunch: () -> Boolean) {
        // Running on the main thread puts these field accesses on the same thread as the service
        // connection callbacks.
        withContext(Dispatchers.Main.immediate) {
            if (!DistributionPolicy.externalCheckoutAllowed) throw AuthFailure("Compras não estão disponíveis nesta edição.", 403)
            if (!PaymentBrowserCheckoutRules.canOpen(checkout)) {
                throw AuthFailure("Endereço de pagamento não autorizado.")
            }
            if (disposed || !canLaunch()) {
                throw AuthFailure("Atualize o pagamento antes de continuar.")
            }
            // Ends the binding and any pending wait left by an earlier open before a new browser
            // is chosen.
            release()

            val choice = availableBrowser()
            if (choice == CheckoutBrowserChoice.Unavailable) {
                throw AuthFailure("Instale ou habilite um navegador compatível para abrir o pagamento.")
            }

            if (choice is CheckoutBrowserChoice.Choose) {
                // newTask is requested when context is not an Activity, since starting an activity
                // from any other context needs a new task.
                val intent = CheckoutBrowserIntents.chooser(
                    url = checkout.url,
                    browsers = choice.browsers.map { it.packageName },
                    newTask = context !is Activity,
                )
                // canLaunch is checked again because building the choice and the Intent happens
                // after the first check.
                checkLaunch(canLaunch)
                // Any failure to start the chooser, such as no matching activity, becomes one
                // AuthFailure.
                try {
                    context.startActivity(intent)
                } catch (error: Exception) {
                    throw AuthFailure("Não foi possível abrir o checkout no navegador. Tente novamente.")
                }
                return@withContext
            }

            if (choice !is CheckoutBrowserChoice.Open) throw NoWhenBranchMatchedException()
            openCustomTab(
                checkout = checkout,
                browser = choice.browser.packageName,
                canLaunch = canLaunch,
            )
        }
    }

    /** Lista os apps que abrem links https genéricos e escolhe entre eles, considerando o navegador padrão. */
    private fun availableBrowser(): CheckoutBrowserChoice {
        val manager = context.packageManager
        val probe = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // GET_RESOLVED_FILTER fills resolved.filter, which the generic-https test below relies on.
        val candidates = manager.queryIntentActivities(
            probe,
            PackageManager.MATCH_ALL or PackageManager.GET_RESOLVED_FILTER,
        ).mapNotNull { resolved ->
            val activity = resolved.activityInfo ?: return@mapNotNull null
            val filter = resolved.filter
            val canOpenExactHttpsUrl =
                filter != null &&
                    filter.hasAction(Intent.ACTION_VIEW) &&
                    filter.hasCategory(Intent.CATEGORY_BROWSABLE) &&
                    filter.hasDataScheme("https") &&
                    // Só conta como navegador o filtro https genérico, sem host, caminho ou tipo.
                    filter.countDataAuthorities() == 0 &&
                    filter.countDataPaths() == 0 &&
                    filter.countDataTypes() == 0
            // The lookup is limited to this package, so a null result means the app exposes no
            // Custom Tabs service.
            val service = manager.resolveService(
                Intent("android.support.customtabs.action.CustomTabsService")
                    .setPackage(activity.packageName),
                0,
            )?.serviceInfo
            CheckoutBrowserCandidate(
                packageName = activity.packageName,
                handlesAllWebUrls = canOpenExactHttpsUrl,
                enabled = activity.enabled && activity.applicationInfo.enabled,
                exported = activity.exported,
                customTabs =
                    service?.enabled == true && service.exported && service.applicationInfo.enabled,
            )
        }
        // Null when nothing resolves the probe. The rules receive it together with the candidates.
        val defaultPackage = manager.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName
        return CheckoutBrowserRules.chooseForCheckout(candidates, defaultPackage)
    }

    /**
     * Guarda final antes de entregar a Intent ao sistema: se o launcher foi fechado ou o
     * checkout deixou de valer, nenhum navegador é aberto.
     */
    private fun checkLaunch(canLaunch: () -> Boolean) {
        if (disposed || !canLaunch()) {
            throw AuthFailure("Atualize o pagamento antes de continuar.")
        }
    }

    /**
     * Liga ao serviço Custom Tabs do navegador e abre o checkout na sessão obtida.
     * Em caso de falha, desfaz a ligação.
     */
    private suspend fun openCustomTab(
        checkout: PaymentCheckout,
        browser: String,
        canLaunch: () -> Boolean,
    ) {
        val ready = CompletableDeferred<CustomTabsSession>()
        // pending points at this call's deferred so that release can cancel the wait.
        pending = ready

        val serviceConnection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(
                name: ComponentName,
                client: CustomTabsClient,
            ) {
                // A callback from a replaced connection, or one that arrives after close, is
                // ignored and leaves ready untouched.
                if (connection !== this || disposed) return
                try {
                    val session = client.newSession(CustomTabsCallback())
                    if (session == null) {
                        ready.completeExceptionally(
                            AuthFailure("Não foi possível preparar o checkout no navegador."),
                        )
                    } else {
                        ready.complete(session)
                    }
                } catch (error: Exception) {
                    ready.completeExceptionally(
                        AuthFailure("Não foi possível preparar o checkout no navegador."),
                    )
                }
            }

            // Only the current connection fails the wait. If ready has already completed, this
            // call has no effect.
            override fun onServiceDisconnected(name: ComponentName) {
                if (connection === this) {
                    ready.completeExceptionally(
                        AuthFailure("O navegador foi desconectado. Tente novamente."),
                    )
                }
            }
        }
        // Set before binding so the connected callback passes its identity check.
        connection = serviceConnection

        // Tracks whether the bind succeeded, so unbindService is only called on a real binding.
        var launched = false
        try {
            launched = CustomTabsClient.bindCustomTabsService(
                bindingContext, browser, serviceConnection,
            )
            if (!launched) {
                throw AuthFailure("Não foi possível abrir o checkout no navegador. Tente novamente.")
            }

            // Waits at most 5_000 ms. A timeout returns null and becomes an AuthFailure. If
            // release cancels ready, await throws a CancellationException instead.
            val session = withTimeoutOrNull(5_000) { ready.await() }
                ?: throw AuthFailure("O navegador demorou para responder. Tente novamente.")
            // Re-checked after suspending, because close, a newer open replacing connection, or an
            // expired checkout may have happened while waiting.
            if (disposed || connection !== serviceConnection || !canLaunch()) {
                throw AuthFailure("Atualize o pagamento antes de continuar.")
            }
            val intent = CheckoutBrowserIntents.customTab(
                url = checkout.url,
                browser = browser,
                session = session,
                newTask = context !is Activity,
            )
            intent.launchUrl(context, Uri.parse(checkout.url))
        } catch (error: Throwable) {
            if (pending === ready) pending = null
            if (connection === serviceConnection) connection = null
            if (launched) {
                runCatching { bindingContext.unbindService(serviceConnection) }
            }
            // Other exceptions are wrapped in a generic AuthFailure. AuthFailure, cancellation and
            // non-Exception throwables are rethrown unchanged.
            if (error is Exception &&
                error !is CancellationException &&
                error !is AuthFailure
            ) {
                throw AuthFailure("Não foi possível abrir o checkout no navegador. Tente novamente.")
            }
            throw error
        }
        // On success the service stays bound until the next open or close calls release.
        pending = null
    }

    private fun release() {
        pending?.cancel()
        pending = null
        val current = connection
        // connection is cleared before unbinding, so later callbacks fail their identity check.
        // Unbind errors are ignored.
        connection = null
        if (current != null) runCatching { bindingContext.unbindService(current) }
    }

    fun close() {
        // disposed is set first, so the callbacks and any resumed open see the launcher as closed.
        disposed = true
        release()
    }
}
