/*
 * Draws the account card of the sign-in panel. While signed out it offers e-mail and password
 * sign-in. While signed in it shows the account e-mail, the profile, the authenticator second step
 * for admin candidates, and sign-out. All state comes from the caller as MutableState holders.
 * Sign-in, code verification and sign-out pass their repository call as a lambda to execute, while
 * authenticator enrollment goes through startRecovery and AuthPanelRecoveryRequest. The shared
 * busy flag disables the buttons and fields while a request runs, and sessionOnly hides the signup
 * and profile paths.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text as MaterialText
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * flow is only written here, with signup, recovery or profile. view.value.signedIn picks which of
 * the two branches below is drawn.
 */
@Composable
fun ColumnScope.AuthPanelAccountCardContent(
    email: MutableState<String>,
    view: MutableState<AuthView>,
    busy: MutableState<Boolean>,
    password: MutableState<String>,
    visible: MutableState<Boolean>,
    setup: MutableState<TotpSetup?>,
    message: MutableState<String>,
    inspection: MutableState<AuthInspectionState>,
    onState: (AuthView) -> Unit,
    scope: CoroutineScope,
    repository: AuthRepository,
    sessionOnly: Boolean,
    flow: MutableState<String>,
    code: MutableState<String>,
    revealSetup: MutableState<Boolean>,
) {
// Both branches end with the same progress bar and error line at the bottom of this column.
Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
Text(if (!view.value.signedIn) "Entrar no DriveMax" else "Sua conta", style = MaterialTheme.typography.titleLarge)
if (!view.value.signedIn) {
    // The e-mail keyboard is only a hint; the value is not trimmed or checked here, so it reaches
    // login as typed.
    OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), singleLine = true, enabled = !busy.value, label = authPanelEmailLabel, textStyle = DriveMaxFieldText, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
    // The mask comes off only while visible is true, and the button below toggles it.
    OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), singleLine = true, enabled = !busy.value, label = authPanelPasswordLabel, textStyle = DriveMaxFieldText, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), visualTransformation = if (visible.value) VisualTransformation.None else PasswordVisualTransformation())
    TextButton(onClick = { visible.value = !visible.value }, enabled = !busy.value) { AuthPanelPasswordVisibilityLabel(visible.value) }
    // Email and password are read at click time, so edits made while the request runs don't change
    // it. The pending authenticator setup is dropped so an earlier key isn't shown after a new
    // login.
    DriveMaxButton(onClick = {
        val e = email.value
        val p = password.value
        setup.value = null
        execute(onState, scope, busy, message, view, inspection, password, code) { repository.login(e, p) }
    }, enabled = !busy.value, modifier = Modifier.fillMaxWidth(), content = authPanelSignInButtonText)
    // Signup is offered only outside sessionOnly, while the recovery link stays in both modes.
    if (!sessionOnly) DriveMaxOutlinedButton(onClick = { flow.value = "signup" }, enabled = !busy.value, modifier = Modifier.fillMaxWidth(), content = authPanelSignUpButtonText)
    TextButton(onClick = { flow.value = "recovery" }, enabled = !busy.value, content = authPanelForgotPasswordButtonText)
    LearnMoreBox("acesso à conta", "account access", authPanelAccessHelpText)
} else {
    // MaterialText shows the e-mail as it is, without the phrase lookup that the package's Text
    // applies to other strings.
    MaterialText(view.value.email)
    if (!sessionOnly) DriveMaxOutlinedButton(onClick = { flow.value = "profile" }, enabled = !busy.value, modifier = Modifier.fillMaxWidth(), content = authPanelProfileButtonText)
    // In sessionOnly mode the whole authenticator block is skipped, including the administrator
    // notice.
    if (!sessionOnly) {
    // The second-step section appears only for admin candidates who already have a factor or have
    // just requested a setup.
    if (AuthPolicy.adminCandidate(view.value.email) && (view.value.factorId != null || setup.value != null)) {
        Text("Segunda etapa · Google Authenticator", style = MaterialTheme.typography.titleMedium)
        // The instructions and the key appear only while an enrollment from startRecovery is
        // pending.
        setup.value?.let { setup ->
            Text("No Google Authenticator, toque em + → Inserir chave de configuração. Conta: DriveMax. Tipo: baseada no tempo. Mantenha esta chave privada.", style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { revealSetup.value = !revealSetup.value }, enabled = !busy.value) { AuthPanelSetupKeyRevealLabel(revealSetup.value) }
            // The key stays hidden until the user toggles it.
            if (revealSetup.value) Text(setup.secret)
        }
        // Keeps only digits, at most six of them.
        OutlinedTextField(code.value, { code.value = it.filter(Char::isDigit).take(6) }, Modifier.fillMaxWidth(), singleLine = true, enabled = !busy.value, label = authPanelCodeLabel, textStyle = DriveMaxFieldText, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), visualTransformation = PasswordVisualTransformation())
        // The pending setup's id is used before the account's factorId, so a fresh enrollment is
        // checked against its own factor; with neither, the tap does nothing. The code is read at
        // click time, and the button stays disabled until validCode accepts it. setup is cleared
        // and the key hidden only when verify returns without throwing.
        DriveMaxButton(onClick = {
            val id = setup.value?.id ?: view.value.factorId
            val c = code.value
            id?.let { factor -> execute(onState, scope, busy, message, view, inspection, password, code, verify = true) { repository.verify(factor, c).also { setup.value = null; revealSetup.value = false } } }
        }, enabled = !busy.value && AuthPolicy.validCode(code.value), modifier = Modifier.fillMaxWidth(), content = authPanelVerifyAuthenticatorButtonText)
    } else if (AuthPolicy.adminCandidate(view.value.email) && !view.value.administrator && view.value.message.isBlank()) {
        // This is reached by admin candidates with no factor and no pending setup who are not yet
        // administrators and have no account message.
        Text("Use o Google Authenticator para acessar o Administrativo.", Modifier, style = MaterialTheme.typography.bodySmall)
        // startRecovery itself ignores the tap when busy is already set.
        DriveMaxButton(onClick = { startRecovery(scope, busy, repository, setup, message) }, enabled = !busy.value, content = authPanelSetupAuthenticatorButtonText)
    }
    // This appears only for an administrator view, and only outside sessionOnly mode.
    if (view.value.administrator) Text("Senha e autenticador validados. Menu Administrativo liberado.")
    }
    if (view.value.message.isNotBlank()) Text(view.value.message, Modifier, style = MaterialTheme.typography.bodySmall)
    // Setup state is cleared before signing out. The resulting view's message tells the user
    // whether other sessions were ended or only this device was signed out.
    DriveMaxOutlinedButton(onClick = { setup.value=null;revealSetup.value=false;execute(onState,scope,busy,message,view,inspection,password,code){ val revoked=repository.logout(); AuthView(message = if (revoked) "Sessão encerrada." else "Você saiu deste aparelho. Sem conexão para encerrar as outras sessões.") } }, enabled = !busy.value, modifier = Modifier.fillMaxWidth(), content = authPanelSignOutButtonText)
}
// One progress bar serves every request of the card: login, verify, sign-out and enrollment.
if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
// message holds request errors in the error colour, separately from the account's own
// view.value.message.
if (message.value.isNotBlank()) Text(message.value, color = MaterialTheme.colorScheme.error)
// This shows the account message while signed out, such as the sign-out result. The signed-in
// branch shows it above.
if (!view.value.signedIn && view.value.message.isNotBlank()) Text(view.value.message)
}
}

// Runs the authenticator request in the background unless one is already running.
private fun startRecovery(scope: CoroutineScope, busy: MutableState<Boolean>, repository: AuthRepository, setup: MutableState<TotpSetup?>, message: MutableState<String>) {
    if (!busy.value) {
        // Busy is set before the coroutine starts, so a second tap in between is ignored and the
        // other buttons disable immediately.
        busy.value = true
        // The coroutine runs on the card's scope, and the enroll call moves to the IO dispatcher
        // inside the request.
        scope.launch {
            AuthPanelRecoveryRequest(repository, setup, message, busy)
        }
    }
}

// Requests a new authenticator key; a failure leaves the panel without a pending setup.
private suspend fun AuthPanelRecoveryRequest(repository: AuthRepository, setup: MutableState<TotpSetup?>, message: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        // On success, a non-null setup makes the second-step section appear with its key, the code
        // field and the verify button.
        setup.value = withContext(Dispatchers.IO) { repository.enroll() }
    } catch (cause: CancellationException) {
        // Cancellation is rethrown rather than shown as a setup failure, and finally still clears
        // busy.
        throw cause
    } catch (cause: Exception) {
        // setup is not assigned on failure. Only an AuthFailure's safeMessage is shown, and other
        // errors get the generic text.
        message.value = (cause as? AuthFailure)?.safeMessage ?: "Não foi possível configurar o autenticador."
    } finally {
        // This runs on success, failure and cancellation alike, releasing the busy flag that
        // startRecovery raised.
        busy.value = false
    }
}

/**
 * The label names the action the tap will take, so it reads Ocultar while the password is visible.
 */
@Composable
private fun AuthPanelPasswordVisibilityLabel(visible: Boolean) = Text(if (visible) "Ocultar senha" else "Visualizar senha")

@Composable
private fun AuthPanelSetupKeyRevealLabel(revealed: Boolean) = Text(if (revealed) "Ocultar chave de configuração" else "Mostrar chave de configuração")

/**
 * These labels are top-level values, so the same lambda instance is passed on every recomposition.
 * Each one shows its Portuguese phrase through the package's Text, which translates it into the
 * chosen language.
 */
private val authPanelEmailLabel: @Composable () -> Unit = { Text("E-mail") }
private val authPanelPasswordLabel: @Composable () -> Unit = { Text("Senha") }
private val authPanelSignInButtonText: @Composable RowScope.() -> Unit = { Text("Entrar com senha") }
private val authPanelSignUpButtonText: @Composable RowScope.() -> Unit = { Text("Criar conta") }
private val authPanelForgotPasswordButtonText: @Composable RowScope.() -> Unit = { Text("Esqueci minha senha") }
private val authPanelAccessHelpText: @Composable ColumnScope.() -> Unit = { Text("Contas comuns entram com senha. O Google Authenticator é exclusivo do SuperAdmin.", style = MaterialTheme.typography.bodySmall) }
private val authPanelProfileButtonText: @Composable RowScope.() -> Unit = { Text("Concluir cadastro / Meus dados") }
private val authPanelCodeLabel: @Composable () -> Unit = { Text("Código de 6 dígitos") }
private val authPanelVerifyAuthenticatorButtonText: @Composable RowScope.() -> Unit = { Text("Validar autenticador") }
private val authPanelSetupAuthenticatorButtonText: @Composable RowScope.() -> Unit = { Text("Configurar Google Authenticator") }
private val authPanelSignOutButtonText: @Composable RowScope.() -> Unit = { Text("Sair da conta") }
