/*
 * Renders the account sign-in panel. Whenever revision changes, it inspects the current session on
 * the IO dispatcher, then shows one of three things: a retry card, a separate account flow
 * (signup, recovery or profile), or the account card with a shortcut menu. Panel state lives in
 * Compose state holders. These are passed by reference to the card content and to the top-level
 * execute helper, which runs one action at a time and writes its result back into the same
 * holders. Views from session checks and from execute are also sent to onState. While the panel is
 * composed, the window is marked secure.
 */
package br.com.calvizo.app

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.LockReset
import androidx.compose.material.icons.outlined.Login
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Chooses one of three exclusive screens each recomposition, in this order: the retry card, an
 * account flow, or the account card. The first two return early, so the shortcut menu is only
 * published by the third.
 */
@Composable
fun AuthPanel(
    activity: Activity,
    repository: AuthRepository,
    revision: Int,
    accountRepository: AccountAccessRepository? = null,
    initialFlow: String = "login",
    onRegistrationComplete: () -> Unit = {},
    sessionOnly: Boolean = false,
    onState: (AuthView) -> Unit
) {
    val viewState = remember { mutableStateOf(AuthView()) }
    var view by viewState
    // The email is saveable and survives configuration changes. Password and code use plain
    // remember, so they are lost when the state is recreated.
    val emailState = rememberSaveable { mutableStateOf("") }
    var email by emailState
    val passwordState = remember { mutableStateOf("") }
    val codeState = remember { mutableStateOf("") }
    val visibleState = remember { mutableStateOf(false) }
    val setupState = remember { mutableStateOf<TotpSetup?>(null) }
    var setup by setupState
    val revealSetupState = remember { mutableStateOf(false) }
    var revealSetup by revealSetupState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val inspectionState = remember { mutableStateOf(AuthInspectionState.CHECKING) }
    var inspection by inspectionState
    var inspectionRevision by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val security = remember { BringIntoViewRequester() }
    val shortcutNavigate = LocalPageShortcutNavigationR361.current
    val en = LocalAppLanguage.current == "en"
    // When no accountRepository is supplied, a default is built from the auth repository. Its
    // beforeMerge callback passes the activity and the merging user id to
    // AccountLocalMergeGuard.requireEmpty.
    val accounts = remember(repository, accountRepository, activity) {
        accountRepository ?: AccountAccessRepository(
            auth = repository,
            beforeMerge = { userId -> AccountLocalMergeGuard.requireEmpty(activity, userId) }
        )
    }

    // Its en parameter shadows the outer en, so callers pass the language flag explicitly.
    fun t(en: Boolean, pt: String, english: String) = if (en) english else pt

    // Only "signup" is kept from initialFlow; any other value starts at "login". Keying on
    // initialFlow resets the saved flow when the caller changes it.
    val flowState = rememberSaveable(initialFlow) { mutableStateOf(if (initialFlow == "signup") "signup" else "login") }
    var flow by flowState

    // Blocks screenshots and overlay windows while the sign-in screen is shown.
    DisposableEffect(activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // setHideOverlayWindows exists only from Android 12 (API S), hence the version check here
        // and in onDispose.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) activity.window.setHideOverlayWindows(true)
        onDispose {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) activity.window.setHideOverlayWindows(false)
        }
    }
    // Restarts when either the caller's revision or the local retry counter changes. An empty view
    // is published before the check, so the caller does not keep showing a stale signed-in state
    // while it runs.
    LaunchedEffect(revision, inspectionRevision) {
        view = AuthView()
        onState(view)
        busy = true
        message = ""
        inspection = AuthInspectionState.CHECKING
        try {
            view = withContext(Dispatchers.IO) { repository.inspect() }
            inspection = AuthSessionInspection.afterSuccess(view.signedIn)
            onState(view)
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so that a restart caused by a key change is not reported as
            // a connection failure.
            throw cause
        } catch (cause: Exception) {
            view = AuthView()
            onState(view)
            inspection = AuthSessionInspection.afterFailure(cause)
            // The fallback message is used for any exception that is not an AuthFailure.
            message = (cause as? AuthFailure)?.safeMessage ?: "Sem conexão para validar a sessão."
        } finally {
            busy = false
        }
    }

    if (AuthSessionInspection.needsVerificationScreen(inspection, flow)) {
        AluminiumCard(
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    if (LocalAppLanguage.current == "en") "Verify your account" else "Verificar sua conta",
                    style = MaterialTheme.typography.titleLarge,
                )
                if (busy) {
                    Text(if (LocalAppLanguage.current == "en") "Checking your session…" else "Verificando sua sessão…")
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                } else {
                    Text(if (LocalAppLanguage.current == "en") "Could not verify your account. Please try again." else "Não foi possível verificar sua conta. Tente novamente.")
                    if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
                    // Incrementing inspectionRevision restarts the LaunchedEffect above, which
                    // runs a fresh inspect.
                    DriveMaxButton(
                        onClick = { inspectionRevision += 1 },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(if (LocalAppLanguage.current == "en") "Try again" else "Tentar novamente") }
                }
            }
        }
        return
    }

    // Any flow other than "login" that the inspection state allows (signup, recovery, profile)
    // replaces the whole panel until onDone or onBack sets flow back to "login".
    if (flow != "login" && AuthSessionInspection.canShowFlow(inspection, flow)) {
        AccountFlowPanel(
            kind = flow,
            repository = accounts,
            initialEmail = email,
            onDone = { completedEmail, _ ->
                val notice = if (flow == "signup") "E-mail confirmado. Entre com sua senha e toque em Concluir cadastro para informar seus dados." else "Senha alterada. Entre novamente com a nova senha."
                email = completedEmail
                message = ""
                view = AuthView(message = notice)
                inspection = AuthSessionInspection.afterSuccess(false)
                flow = "login"
            },
            onProfileComplete = onRegistrationComplete,
            profileOwner = EffectiveAccessRuntime.current().userId,
            onSwitchFlow = { flow = it },
            onBack = { flow = "login" }
        )
        return
    }

    // Binds this panel's state holders so actions only supply the work to run off the main thread.
    fun execute(action: () -> AuthView) = execute(onState, scope, busyState, messageState, viewState, inspectionState, passwordState, codeState, action = action)

    // The requester lets the Security and Sign in shortcuts scroll this card into view.
    AluminiumCard(modifier = Modifier.fillMaxWidth().bringIntoViewRequester(security)) {
        AuthPanelAccountCardContent(emailState, viewState, busyState, passwordState, visibleState, setupState, messageState, inspectionState, onState, scope, repository, sessionOnly, flowState, codeState, revealSetupState)
    }

    // Signed-in users get profile, security, session and sign-out actions; signed-out users get
    // sign-in, signup and recovery. In sessionOnly mode, profile and session are omitted and
    // signup is disabled.
    val actions = buildList {
        if (view.signedIn) {
            if (!sessionOnly) add(
                PageShortcutActionR361(
                    id = "profile",
                    title = t(en, "Meu cadastro", "My details"),
                    icon = Icons.Outlined.Person,
                    enabled = !busy,
                    onClick = { flow = "profile" }
                )
            )
            add(PageShortcutActionR361(
                "security", t(en, "Segurança", "Security"), Icons.Outlined.Security,
                enabled = !busy, onClick = { scope.launch { security.bringIntoView() } }
            ))
            if (!sessionOnly) add(PageShortcutActionR361(
                "session", t(en, "Minha sessão", "My session"), Icons.Outlined.AccountCircle,
                enabled = !busy && shortcutNavigate != null,
                onClick = { shortcutNavigate?.invoke("sessao") }
            ))
            add(PageShortcutActionR361(
                "logout", t(en, "Sair", "Sign out"), Icons.Outlined.Logout,
                enabled = !busy,
                onClick = {
                setup = null
                revealSetup = false
                execute {
                    // logout returns whether the global revoke succeeded. When it returns false,
                    // the message says only this device was signed out.
                    val globalRevoked = repository.logout()
                    AuthView(
                        message =
                            if (globalRevoked) "Sessão encerrada."
                            else "Você saiu deste aparelho. Sem conexão para encerrar as outras sessões."
                    )
                }
                }
            ))
        } else {
            add(PageShortcutActionR361(
                "login", t(en, "Entrar", "Sign in"), Icons.Outlined.Login,
                enabled = !busy, onClick = { scope.launch { security.bringIntoView() } }
            ))
            add(PageShortcutActionR361(
                "signup", t(en, "Criar conta", "Create account"), Icons.Outlined.PersonAdd,
                enabled = !busy && !sessionOnly, onClick = { flow = "signup" }
            ))
            add(PageShortcutActionR361(
                "recovery", t(en, "Recuperar senha", "Reset password"), Icons.Outlined.LockReset,
                enabled = !busy, onClick = { flow = "recovery" }
            ))
        }
    }
    val localMenuOwner = LocalMenuOwner.current
    // The menu is hidden while any check or action is running. The scope key combines the mode and
    // the menu owner, for example "auth:true:" followed by the owner.
    PageShortcutR361(
        actions = actions,
        label = t(en, "Ações da conta", "Account actions"),
        scopeKey = "auth:$sessionOnly:$localMenuOwner",
        visible = !busy
    )
}

/**
 * Runs one account action off the main thread and writes its outcome into the shared state
 * holders. Calls made while busy is true are ignored, so double taps do not start a second action.
 */
internal fun execute(onState: (AuthView) -> Unit, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, view: MutableState<AuthView>, inspection: MutableState<AuthInspectionState>, password: MutableState<String>, code: MutableState<String>, verify: Boolean = false, action: () -> AuthView) {
    if (busy.value) return
    busy.value = true
    message.value = ""
    // The caller sees an empty view while the action runs, before the result is known.
    onState(AuthView())
    scope.launch {
        try {
            // The action runs on Dispatchers.IO, so it may block on network calls.
            val result = withContext(Dispatchers.IO) { action() }
            view.value = result
            // On success, the returned view becomes both the panel view and the inspection result.
            inspection.value = AuthSessionInspection.afterSuccess(result.signedIn)
            onState(result)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // A failed authenticator check (verify) keeps the current account view but clears any
            // pending two-factor step. Otherwise the panel falls back to a signed-out view.
            view.value = if (verify) view.value.copy(
                factorId = null
            ) else AuthView()
            // After a failure, inspection is set from the view that remains rather than through
            // afterFailure, so the panel does not switch to the retry card.
            inspection.value = AuthSessionInspection.afterSuccess(view.value.signedIn)
            onState(view.value)
            message.value = (cause as? AuthFailure)?.safeMessage
                ?: "Não foi possível conectar. Confira a internet e tente novamente."
        } finally {
            // The finally block runs on success, failure and cancellation alike. Entered password
            // and code never outlive an attempt, and busy is always released.
            password.value = ""; code.value = ""; busy.value = false
        }
    }
}
