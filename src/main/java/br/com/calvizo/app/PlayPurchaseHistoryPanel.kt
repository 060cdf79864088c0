/*
 * Shows administrators a collapsible, paged list of an owner's Google Play purchases, plus a
 * detail dialog for the chosen purchase. The composable keeps paging, loading, error and selection
 * state, and all of it resets when the account inputs change. A LaunchedEffect fetches one page
 * whenever the panel is expanded or its offset, refresh token or refresh signal changes. Activity
 * resume, the refresh button and the paging buttons all work by changing one of those keys. The
 * list and dialog only render the stored page when its owner matches the current owner.
 */
package br.com.calvizo.app

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun PlayPurchaseHistoryPanel(
    auth: AuthRepository,
    owner: String?,
    administrator: Boolean = false,
    userId: String? = null,
    refreshSignal: String = ""
) {
    // Non-administrators get no UI at all, and none of the state, effects or loads below are set
    // up.
    if (!administrator) return
    val english = LocalAppLanguage.current == "en"
    val repository = remember(auth) { PlayPurchaseHistoryRepository(auth) }
    val context = LocalContext.current
    var expanded by rememberCollapsedMenu("google-purchase-history", auth, owner, administrator, userId)
    // These states are keyed on the account inputs, so switching auth, owner, administrator or
    // userId starts over at offset 0 with nothing loaded or selected.
    var offset by remember(auth, owner, administrator, userId) { mutableIntStateOf(0) }
    var refreshToken by remember(auth, owner, administrator, userId) { mutableIntStateOf(0) }
    var loaded by remember(auth, owner, administrator, userId) { mutableStateOf<PlayPurchaseHistoryPage?>(null) }
    var loading by remember(auth, owner, administrator, userId) { mutableStateOf(false) }
    var failure by remember(auth, owner, administrator, userId) { mutableStateOf("") }
    var openPurchaseId by remember(auth, owner, administrator, userId) {
        mutableStateOf<PlayPurchaseHistorySelection?>(null)
    }

    // The observer is registered only when the context is an Activity that is also a
    // LifecycleOwner; any other context gets no reload on resume. onDispose removes it when the
    // keys change or the panel leaves composition.
    DisposableEffect(context, auth, owner, administrator, userId) {
        val lifecycleOwner = (context as? Activity) as? LifecycleOwner
        val lifecycle = lifecycleOwner?.lifecycle
        // Reload the history whenever the hosting activity resumes.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                loaded = null
                openPurchaseId = null
                // Bumping refreshToken changes a LaunchedEffect key, which restarts the load even
                // when the offset stays the same.
                refreshToken++
            }
        }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }

    // Any key change cancels the running load and starts a new one, so only the latest request
    // writes its results.
    LaunchedEffect(expanded, auth, owner, administrator, userId, offset, refreshToken, refreshSignal) {
        // State is cleared before the early return, so collapsing the panel or signing out drops
        // the old page and error instead of showing them later.
        loaded = null
        openPurchaseId = null
        failure = ""
        loading = false
        if (!expanded || owner == null) return@LaunchedEffect
        loading = true
        try {
            // loadPage runs on the IO dispatcher so the fetch stays off the main thread.
            loaded = withContext(Dispatchers.IO) {
                repository.load(owner, offset = offset, administrator = administrator, userId = userId)
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (error: Exception) {
            failure = localized(
                english,
                "Não foi possível consultar suas compras. Atualize ou entre novamente na sua conta.",
                "Could not load purchases. Refresh or sign in to your account again."
            )
        } finally {
            // This also runs when the load is cancelled, so the progress bar never stays on after
            // a restart.
            loading = false
        }
    }

    AluminiumCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            RefinedMenu(
                localized(english, "Compras Google Play", "Google Play purchases"),
                Icons.Outlined.ShoppingBag,
                selected = expanded,
                expanded = expanded,
                onClick = { expanded = !expanded }
            )
            if (expanded) {
                if (owner == null) {
                    Text(
                        localized(english, "Entre na sua conta para consultar as compras.", "Sign in to view purchases."),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (failure.isNotBlank()) {
                    Text(failure, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                // A page is shown only if it belongs to the current owner; a page loaded for
                // another owner is treated as absent.
                val page = loaded?.takeIf { it.owner == owner }
                if (page != null) {
                    Text(
                        localized(english, "${page.total} compra(s)", "${page.total} purchase(s)"),
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (page.items.isEmpty()) {
                        Text(
                            localized(english, "Nenhuma compra informada nesta página.", "No purchases recorded on this page."),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    if (administrator && page.truncated) {
                        Text(
                            localized(
                                english,
                                "Há mais compras. Refine a consulta para continuar.",
                                "There are more purchases. Refine the search to continue."
                            ),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    page.items.forEach { item ->
                        AluminiumCard(Modifier.fillMaxWidth(), onClick = {
                            openPurchaseId = PlayPurchaseHistorySelection(page.owner, item.id)
                        }) {
                            Text(PlayPurchaseHistoryRules.planLabel(item.plan, english), fontWeight = FontWeight.Bold)
                            Text(PlayPurchaseHistoryRules.stateLabel(item.state, english), style = MaterialTheme.typography.bodySmall)
                            item.createdAt?.let { Text(playHistoryDate(it, english), style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                    // The paging row appears only when there is an earlier page (offset above
                    // zero) or a later one (nextOffset present).
                    if (page.offset > 0 || page.nextOffset != null) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(
                                onClick = { offset = (offset - page.limit).coerceAtLeast(0) },
                                enabled = !loading && offset > 0
                            ) { Text(localized(english, "Anterior", "Previous")) }
                            TextButton(
                                onClick = { page.nextOffset?.let { offset = it } },
                                enabled = !loading && page.nextOffset != null
                            ) { Text(localized(english, "Próxima", "Next")) }
                        }
                    }
                }
                // Manual refresh clears the page and selection right away, then bumps the token to
                // reload the same offset. It is disabled while a load runs or when no one is
                // signed in.
                TextButton(
                    onClick = {
                        loaded = null
                        openPurchaseId = null
                        refreshToken++
                    },
                    enabled = owner != null && !loading
                ) { Text(localized(english, "Atualizar", "Refresh")) }
            }
        }
    }

    // The dialog appears only when the rules return an item for the current selection, owner and
    // page. Dismissing it clears the selection.
    PlayPurchaseHistoryRules.selected(openPurchaseId, owner, loaded)?.let { item ->
        PlayPurchaseHistoryDialog(item, english) { openPurchaseId = null }
    }
}

/**
 * Parses an ISO-8601 instant and formats it in the device's time zone, year first in English and
 * day first in Portuguese. A malformed value makes Instant.parse throw.
 */
private fun playHistoryDate(value: String, english: Boolean): String =
    Instant.parse(value).atZone(ZoneId.systemDefault()).format(
        DateTimeFormatter.ofPattern(if (english) "yyyy-MM-dd HH:mm" else "dd/MM/yyyy HH:mm")
    )

@Composable
private fun PlayPurchaseHistoryDialog(
    item: PlayPurchaseHistoryItem,
    english: Boolean,
    onDismiss: () -> Unit
) {
    // Dismissing by tapping outside and pressing the close button share the same callback, so both
    // clear the selection.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                localizedDialog(english, "Compra Google Play", "Google Play purchase"),
                maxLines = 1,
                softWrap = false
            )
        },
        text = {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    PlayPurchaseHistoryRules.planLabel(item.plan, english),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    softWrap = false
                )
                Text(PlayPurchaseHistoryRules.stateLabel(item.state, english), style = MaterialTheme.typography.bodyMedium)
                if (item.testPurchase == true) {
                    Text(
                        localizedDialog(english, "Compra de teste", "Test purchase"),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The order reference label and value are shown only when a reference exists.
                item.reference?.let { reference ->
                    Text(localizedDialog(english, "Referência do pedido", "Order reference"), style = MaterialTheme.typography.labelMedium)
                    androidx.compose.material3.Text(reference, style = MaterialTheme.typography.bodyMedium)
                }
                // Each label is paired with a nullable timestamp, and null timestamps are skipped,
                // so only known dates appear.
                listOf(
                    localizedDialog(english, "Registrada em", "Recorded on") to item.createdAt,
                    localizedDialog(english, "Início", "Start") to item.startsAt,
                    localizedDialog(english, "Fim", "End") to item.expiresAt,
                    localizedDialog(english, "Última conferência", "Last checked") to item.lastVerifiedAt
                ).forEach { (label, value) ->
                    value?.let { Text("$label: ${playHistoryDate(it, english)}", style = MaterialTheme.typography.bodySmall) }
                }
                // Picks one of two messages based on accessActive as reported for this purchase.
                Text(
                    if (item.accessActive) {
                        localizedDialog(english, "Acesso desta compra vigente.", "Access from this purchase is currently valid.")
                    } else {
                        localizedDialog(
                            english,
                            "Esta compra não informa acesso vigente. Consulte sua assinatura para verificar os benefícios da conta.",
                            "This purchase does not show current access. Check your subscription for account benefits."
                        )
                    },
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    localizedDialog(english, "O valor pago pode ser consultado no comprovante do Google Play.", "You can check the amount paid on your Google Play receipt."),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(localizedDialog(english, "Fechar", "Close")) } }
    )
}

/**
 * Picks between the two texts the same way as localized, and is used by the dialog.
 */
private fun localizedDialog(english: Boolean, portuguese: String, englishValue: String): String =
    if (english) englishValue else portuguese
