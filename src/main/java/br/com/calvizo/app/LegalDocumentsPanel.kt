/*
 * Shows the legal documents screen: it loads a snapshot of the current terms bundle from a
 * repository, lets the user expand each document and read it with an optional English translation,
 * and records acceptance after two checkboxes and a confirmation dialog. Loading runs in a
 * LaunchedEffect keyed on the repository, a revision counter and the language. A lifecycle
 * observer bumps the revision on resume, and on pause it bumps ownerSession and clears the shown
 * state. Each async result is applied only if ownerSession still equals the value captured when
 * the request began. When no bundle is available, bundled local copies are shown for reference
 * instead.
 */
package br.com.calvizo.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * Composable panel; with requiredForRegistration set, the title changes and a continue button
 * hands the loaded snapshot to onRegistrationAccepted once acceptance is confirmed.
 */
@Composable
fun LegalDocumentsPanel(
    auth: AuthRepository? = null,
    providedRepository: LegalRepository? = null,
    requiredForRegistration: Boolean = false,
    onRegistrationAccepted: (LegalSnapshot) -> Unit = {},
) {
    val appContext = LocalContext.current
    val language = LocalAppLanguage.current
    // An explicitly provided repository wins; otherwise one is built from auth, and with neither
    // the panel has no refresh button and shows only the local reference copies.
    val repository = remember(auth, providedRepository) { providedRepository ?: auth?.let(::LegalRepository) }
    val scope = rememberCoroutineScope()
    // Incrementing this restarts the load effect below, because revision is one of its keys.
    var revision by remember { mutableIntStateOf(0) }
    // Bumped on pause and on manual refresh so that results of older requests are ignored.
    var ownerSession by remember { mutableIntStateOf(0) }
    var snapshot by remember { mutableStateOf<LegalSnapshot?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var acceptedTerms by remember { mutableStateOf(false) }
    var acceptedPrivacy by remember { mutableStateOf(false) }
    var confirmDialog by remember { mutableStateOf(false) }
    // Idempotency value passed with each accept call; it is regenerated after every successful
    // load or accept, so it is tied to the snapshot currently shown.
    var requestId by remember { mutableStateOf(UUID.randomUUID().toString()) }
    var expandedDocumentId by remember { mutableStateOf<String?>(null) }

    // If the current context is not a LifecycleOwner, lifecycle is null and no pause or resume
    // handling is registered.
    val lifecycleOwner = appContext as? LifecycleOwner
    val lifecycle = lifecycleOwner?.lifecycle
    DisposableEffect(lifecycle) {
        // On pause, everything shown is cleared so nothing from before the pause can be accepted
        // after it. On resume, only the revision is bumped, which forces a fresh load.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                ownerSession += 1
                snapshot = null
                acceptedTerms = false
                acceptedPrivacy = false
                confirmDialog = false
                expandedDocumentId = null
            }
            if (event == Lifecycle.Event.ON_RESUME) {
                revision += 1
            }
        }
        lifecycle?.addObserver(observer)
        // The observer is removed when the lifecycle key changes or the panel leaves composition,
        // so observers do not pile up.
        onDispose { lifecycle?.removeObserver(observer) }
    }

    // Restarting cancels any load still running. State is reset before the repository check, so a
    // switch to no repository also clears what was shown.
    LaunchedEffect(repository, revision, language) {
        snapshot = null
        acceptedTerms = false
        acceptedPrivacy = false
        confirmDialog = false
        expandedDocumentId = null
        error = ""
        // With no repository, the effect ends here and busy stays false.
        val activeRepository = repository ?: return@LaunchedEffect
        busy = true
        // Captured before the suspending load. For example, if the load starts at session 3 and a
        // pause moves ownerSession to 4, the result is dropped when it returns.
        val session = ownerSession
        try {
            val loaded = withContext(Dispatchers.IO) { activeRepository.load() }
            if (session == ownerSession) {
                snapshot = loaded
                requestId = UUID.randomUUID().toString()
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so coroutine cancellation is not shown as a network error.
            if (e is CancellationException) throw e
            if (session == ownerSession) error = "Não foi possível atualizar os documentos. Confira sua conexão e tente novamente."
        } finally {
            // When the session has moved on, busy is left for the newer request to manage. The
            // isActive check also skips the reset when this run was cancelled by a restart.
            if (session == ownerSession && isActive) busy = false
        }
    }

    Text(
        if (requiredForRegistration) "Aceite dos Termos de Uso" else "Termos e privacidade",
        style = MaterialTheme.typography.titleLarge,
    )
    if (requiredForRegistration) {
        Text(
            "Leia os documentos e marque as duas confirmações para continuar.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    if (repository != null) {
        Text(
            "Consulte os Termos de Uso e a Política de Privacidade.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Bumping ownerSession as well as revision makes any in-flight accept result count as
        // stale, not just the load.
        OutlinedButton(onClick = { ownerSession += 1; revision += 1 }, enabled = !busy) { Text("Atualizar consulta") }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.isNotBlank()) Text(error, style = MaterialTheme.typography.bodySmall)
    }

    // Copied to a local val so the later lambdas capture a stable value rather than the mutable
    // state.
    val loadedSnapshot = snapshot
    val bundle = loadedSnapshot?.bundle
    // A loaded snapshot without a bundle means the server answered but offered no documents; the
    // local copies below are shown too, because bundle is null.
    if (loadedSnapshot != null && bundle == null) {
        Text("Os documentos estão indisponíveis no momento. Atualize ou tente novamente mais tarde.")
    }
    if (loadedSnapshot != null && bundle != null) {
        bundle.documents.forEach { document ->
            OutlinedCard(Modifier.fillMaxWidth()) {
                // Only one document is expanded at a time; tapping the open one collapses it.
                TextButton(
                    onClick = { expandedDocumentId = if (expandedDocumentId == document.id) null else document.id },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("${document.title} • versão ${document.version}")
                }
                if (expandedDocumentId == document.id) {
                    // Reads the bundled translation asset matched by document id, content hash and
                    // language. Any read failure becomes null, which falls back to the Portuguese
                    // text. The remember keys make a new hash reread the asset.
                    val english = remember(document.id, document.sha256, language) {
                        LegalDocumentTranslations.asset(document.id, document.sha256, language)?.let { asset ->
                            runCatching {
                                appContext.assets.open(asset).bufferedReader(Charsets.UTF_8).use { it.readText() }
                            }.getOrNull()
                        }
                    }
                    // Keyed like the translation, so the original-text toggle resets when the
                    // document version or language changes.
                    var showTechnicalReference by remember(document.id, document.sha256, language) { mutableStateOf(false) }
                    if (english != null) {
                        Text(
                            "Tradução informativa em inglês. O aceite e o comprovante se referem ao original português identificado nesta tela.",
                            Modifier.padding(12.dp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        SelectionContainer { Text(english, Modifier.padding(horizontal = 12.dp)) }
                        TextButton(onClick = { showTechnicalReference = !showTechnicalReference }) {
                            Text(if (showTechnicalReference) "Ocultar original português" else "Ver original português")
                        }
                        if (showTechnicalReference) {
                            SelectionContainer { Text(document.content, Modifier.padding(12.dp)) }
                        }
                    } else {
                        // Without a translation, the notice appears only for English; other
                        // languages just see the original.
                        if (language == "en") {
                            Text(
                                "Ainda não há tradução revisada desta versão. O documento original em português permanece disponível abaixo.",
                                Modifier.padding(12.dp),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        SelectionContainer { Text(document.content, Modifier.padding(12.dp)) }
                    }
                }
            }
        }

        if (bundle.accepted) {
            Text("Aceite já registrado para esta versão.")
            if (requiredForRegistration) {
                // The continue button is enabled only when this check passes and no request is
                // running; the message above it tells the user to refresh otherwise.
                val confirmedAcceptance = RegistrationAcceptanceRules.confirmed(loadedSnapshot, loadedSnapshot.owner)
                if (!confirmedAcceptance) {
                    Text("Atualize os documentos para consultar o comprovante desta versão. Ainda não é possível continuar.")
                }
                Button(
                    onClick = { onRegistrationAccepted(loadedSnapshot) },
                    Modifier.fillMaxWidth(),
                    enabled = confirmedAcceptance && !busy,
                ) { Text("Continuar cadastro") }
            }
        } else {
            // The whole row is toggleable with a Checkbox role, so the Checkbox itself takes no
            // click handler and does not consume the tap.
            Row(
                Modifier.fillMaxWidth().toggleable(
                    value = acceptedTerms,
                    enabled = !busy,
                    role = Role.Checkbox,
                    onValueChange = { acceptedTerms = it },
                ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Checkbox(checked = acceptedTerms, onCheckedChange = null, enabled = !busy)
                Text("Li e concordo com os Termos de Uso do Rodavia, na versão identificada nesta tela.", Modifier.padding(top = 12.dp))
            }
            Row(
                Modifier.fillMaxWidth().toggleable(
                    value = acceptedPrivacy,
                    enabled = !busy,
                    role = Role.Checkbox,
                    onValueChange = { acceptedPrivacy = it },
                ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Checkbox(checked = acceptedPrivacy, onCheckedChange = null, enabled = !busy)
                Text("Li a Política de Privacidade e estou ciente das finalidades, dos prazos de retenção e dos meus direitos.", Modifier.padding(top = 12.dp))
            }
            Text(
                "A concordância com os termos não ativa câmera, microfone, leitura da tela, salvamento de capturas ou mensagens promocionais. Esses recursos possuem decisões e permissões próprias.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Both confirmations must be ticked, and the button stays disabled while a request is
            // running.
            Button(onClick = { confirmDialog = true }, enabled = acceptedTerms && acceptedPrivacy && !busy) {
                Text("Registrar aceite")
            }
        }

        if (confirmDialog) {
            AlertDialog(
                onDismissRequest = { if (!busy) confirmDialog = false },
                title = { Text("Confirmar registro do aceite") },
                text = {
                    Text(
                        "Confirmar o aceite dos Termos e a ciência da Política de Privacidade, versão ${bundle.version}?"
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            confirmDialog = false
                            busy = true
                            error = ""
                            val session = ownerSession
                            scope.launch {
                                // The session is captured before launch; a pause or refresh during
                                // submission makes the result and the error handling below do
                                // nothing.
                                try {
                                    val activeRepository = checkNotNull(repository)
                                    // Accept and the follow-up load run in one IO block, so the
                                    // refreshed snapshot reflects the stored acceptance.
                                    val submitted = withContext(Dispatchers.IO) {
                                        activeRepository.accept(
                                            snapshot = loadedSnapshot,
                                            request = requestId,
                                            terms = acceptedTerms,
                                            privacy = acceptedPrivacy,
                                        )
                                        activeRepository.load()
                                    }
                                    // Throws when the reloaded bundle's id or hash differs from
                                    // the one the user read, sending control to the catch branch.
                                    // A null bundle also fails the check.
                                    check(submitted.bundle?.let { it.id == bundle.id && it.hash == bundle.hash } == true) { "A versão consultada mudou durante o registro." }
                                    if (session == ownerSession) {
                                        snapshot = submitted
                                        requestId = UUID.randomUUID().toString()
                                    }
                                } catch (e: Exception) {
                                    if (session == ownerSession) {
                                        error = "Não foi possível registrar o aceite. Atualizamos a consulta; revise o documento antes de tentar novamente."
                                        // After a failed submit the documents are reloaded and
                                        // both checkboxes cleared, so the user must read and
                                        // confirm again. A failed reload is ignored, and the
                                        // previous snapshot stays.
                                        runCatching {
                                            withContext(Dispatchers.IO) { checkNotNull(repository).load() }
                                        }.onSuccess {
                                            snapshot = it
                                            acceptedTerms = false
                                            acceptedPrivacy = false
                                        }
                                    }
                                } finally {
                                    // busy is cleared only for the current session, like in the
                                    // load effect.
                                    if (session == ownerSession) busy = false
                                }
                            }
                        },
                        enabled = !busy,
                    ) { Text("Confirmar") }
                },
                dismissButton = {
                    TextButton(onClick = { confirmDialog = false }, enabled = !busy) { Text("Voltar") }
                },
            )
        }
    }

    // True both before any snapshot loads and when the loaded snapshot has no bundle, so offline
    // users still get reference copies.
    if (bundle == null) {
        LearnMoreBox("cópias para consulta", "reference copies") {
            Text("Documentos locais para consulta", style = MaterialTheme.typography.titleMedium)
            Text("Somente para consulta. Conecte-se para ler e aceitar os documentos vigentes.", style = MaterialTheme.typography.bodySmall)
            LegalDocuments.documents.forEach { (title, body) ->
                OutlinedCard(Modifier.fillMaxWidth()) {
                    // Prefixed ids keep local entries distinct from server document ids, while
                    // sharing the single expansion state.
                    val localId = "local-${title.hashCode()}"
                    TextButton(
                        onClick = { expandedDocumentId = if (expandedDocumentId == localId) null else localId },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(title) }
                    if (expandedDocumentId == localId) {
                        val english = remember(title, body, language) {
                            // A translation counts only for English and only when translate
                            // changed the text; output identical to the body means no English copy
                            // exists.
                            UiStrings.translate(body, language).takeIf { language == "en" && it != body }
                        }
                        if (language == "en") {
                            Text(
                                if (english == null)
                                    "Informative local reference. There is no legal English copy for this document. " +
                                        "The Portuguese reference below is not the accepted version."
                                else
                                    "Informative English translation bundled with the app. It is not the accepted version. " +
                                        "When online, the accepted original Portuguese is identified separately.",
                                Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        SelectionContainer { Text(english ?: body, Modifier.padding(12.dp)) }
                        if (english != null) {
                            // Keyed on title, body and language, so the toggle resets when any of
                            // them changes.
                            var openOriginal by remember(title, body, language) { mutableStateOf(false) }
                            TextButton(onClick = { openOriginal = !openOriginal }) {
                                Text(if (openOriginal) "Ocultar original português" else "Ver original português")
                            }
                            if (openOriginal) {
                                SelectionContainer {
                                    Column(Modifier.padding(12.dp)) {
                                        Text("Original português (referência técnica):", style = MaterialTheme.typography.bodySmall)
                                        Text(body)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
