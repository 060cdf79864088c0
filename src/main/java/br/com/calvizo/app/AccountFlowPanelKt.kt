/*
 * Shows one account form, chosen by kind: "signup" (register, then confirm with an e-mail code),
 * "profile" (load, complete or merge the signed-in owner's registration), and any other kind,
 * which gets the recovery steps (request a code, verify it, set a new password). Field values live
 * in remembered Compose state keyed by the kind and the form owner, and the integer phase picks
 * which step a signup or recovery form shows. Each button copies the current fields into locals
 * and hands a lambda to work, which runs it on Dispatchers.IO under a busy flag and turns failures
 * into the message shown under the form. Profile calls go through requireFormOwner, which compares
 * the owner captured when the form was composed with the latest one held by rememberUpdatedState.
 * A 409 failure on the profile form opens the merge section, and the shortcut row lets the user go
 * back or switch to the signup or recovery flow.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LockReset
import androidx.compose.material.icons.outlined.Login
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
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
import java.util.UUID

@Composable
fun AccountFlowPanel(
    kind: String,
    repository: AccountAccessRepository,
    initialEmail: String,
    onDone: (email: String, password: String) -> Unit,
    onProfileComplete: () -> Unit = {},
    profileOwner: String? = EffectiveAccessRuntime.current().userId,
    onSwitchFlow: ((flow: String) -> Unit)? = null,
    onBack: () -> Unit
) {
    // Only the profile form belongs to an account owner.
    val formOwner = if (kind == "profile") profileOwner else null
    // Every form field is keyed by the flow and its owner, so a change of
    // either starts from a clean form.
    var email by rememberSaveable(kind, formOwner) { mutableStateOf(initialEmail) }
    // Password, repeat, code and authenticator text use remember rather than rememberSaveable, so
    // they are not written to saved state and come back empty after the activity is recreated,
    // while email and phase survive it.
    var password by remember(kind, formOwner) { mutableStateOf("") }
    var repeat by remember(kind, formOwner) { mutableStateOf("") }
    var visible by remember(kind, formOwner) { mutableStateOf(value = false) }
    var code by remember(kind, formOwner) { mutableStateOf("") }
    var totp by remember(kind, formOwner) { mutableStateOf("") }
    var referral by remember(kind, formOwner) { mutableStateOf("") }
    // Step within the flow: signup uses 0 (register) and 1 (enter the e-mail code); recovery uses
    // 0 (request), 1 (verify code) and 2 (new password). It is saveable, which is why the recovery
    // check below can ever see phase 2 on first composition.
    var phase by rememberSaveable(kind, formOwner) { mutableStateOf(value = 0) }
    var needsAuthenticator by remember(kind, formOwner) { mutableStateOf(value = false) }
    // The MutableState object itself is kept so work() can write busy from its coroutine, while
    // the delegated var serves reads and writes inside this function; messageState, failedState
    // and identityConflictState follow the same pattern.
    val busyState = remember(kind, formOwner) { mutableStateOf(value = false) }
    var busy by busyState
    val messageState = remember(kind, formOwner) { mutableStateOf("") }
    var message by messageState
    val failedState = remember(kind, formOwner) { mutableStateOf(value = false) }
    var failed by failedState
    var name by remember(kind, formOwner) { mutableStateOf("") }
    var phone by remember(kind, formOwner) { mutableStateOf("") }
    var model by remember(kind, formOwner) { mutableStateOf("") }
    var year by remember(kind, formOwner) { mutableStateOf("") }
    var fuel by remember(kind, formOwner) { mutableStateOf("flex") }
    var cpf by remember(kind, formOwner) { mutableStateOf("") }
    var complete by remember(kind, formOwner) { mutableStateOf(value = false) }
    var fuelExpanded by remember(kind, formOwner) { mutableStateOf(value = false) }
    val identityConflictState = remember(kind, formOwner) { mutableStateOf(value = false) }
    var identityConflict by identityConflictState
    var previousEmail by remember(kind, formOwner) { mutableStateOf("") }
    var previousPassword by remember(kind, formOwner) { mutableStateOf("") }
    var currentPassword by remember(kind, formOwner) { mutableStateOf("") }
    var mergeConfirmed by remember(kind, formOwner) { mutableStateOf(value = false) }
    // A random id remembered per kind and owner and saved across recreation, so every merge
    // attempt from this form, including retries after a failure, passes the same value to
    // mergeRegistration.
    val mergeRequest = rememberSaveable(kind, formOwner) { UUID.randomUUID().toString() }
    val scope = rememberCoroutineScope()
    // Always holds the formOwner of the latest composition, while lambdas and coroutines keep the
    // formOwner they captured; requireFormOwner compares the two to notice that the signed-in
    // owner changed while work was in flight.
    val currentFormOwner = rememberUpdatedState(formOwner)


    // Keyed on the repository, so clearRecoveryLocally runs on the old instance when the panel
    // leaves composition or a different repository is passed in; this happens for every kind, not
    // only recovery.
    androidx.compose.runtime.DisposableEffect(repository) {
        onDispose {
            repository.clearRecoveryLocally()
        }
    }
    // An interrupted recovery is never resumed; the user has to request a new code.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Phase starts at 0, so it can only be 2 here when rememberSaveable restored it after
        // recreation; the effect is keyed on Unit and runs once when the panel enters composition.
        if (kind == "recovery" && phase == 2) {
            repository.clearRecoveryLocally()
            phase = 0
            message =
                "A recuperação foi interrompida. Por segurança, solicite um novo código."
        }
    }
    // Keyed on kind and formOwner, so a new owner cancels the running load and starts another; for
    // kinds other than "profile" the effect does nothing.
    androidx.compose.runtime.LaunchedEffect(kind, formOwner) {
        if (kind == "profile") {
            busy = true
            try {
                // Throws AuthFailure with status 403 when there is no owner or it already changed;
                // the catch below then shows that failure's safeMessage.
                val loadOwner = requireFormOwner(formOwner, currentFormOwner)
                val profile = withContext(Dispatchers.IO) {
                    repository.registrationStatus(loadOwner)
                }
                // Recheck the owner after loading, before the result is shown.
                requireFormOwner(formOwner, currentFormOwner)
                // The loaded fields fill the form; a field that reads as the literal text "null"
                // becomes empty, so a vehicle_year of "null" shows as "" while "2019" shows as
                // "2019". The CPF is never loaded, so the cpf field always starts empty.
                complete = profile.optBoolean("profile_complete")
                name = profile.optString("full_name").takeIf { it != "null" }.orEmpty()
                phone = profile.optString("whatsapp").takeIf { it != "null" }.orEmpty()
                model = profile.optString("vehicle_model").takeIf { it != "null" }.orEmpty()
                year = profile.optString("vehicle_year").takeIf { it != "null" }.orEmpty()
                // Any fuel outside RegistrationRules.fuels, including an empty value, is replaced
                // by "flex".
                fuel = profile.optString("fuel").takeIf { it in RegistrationRules.fuels } ?: "flex"
            } catch (error: Exception) {
                // failed switches the message to the error color in the footer.
                failed = true
                message =
                    (error as? AuthFailure)?.safeMessage ?: "Não foi possível carregar seu cadastro."
            } finally {
                // Runs on success and failure alike, so the form is re-enabled whatever the load
                // did.
                busy = false
            }
        }
    }
    // One step of the signup or recovery flow for the current phase. Returns true only when the
    // flow is finished; otherwise the phase moves on and the form shows the next step.
    fun submit(kind: String, email: String, password: String, repeat: String, code: String, totp: String, referral: String): Boolean {
        when {
            // In each branch the phase moves on only after the repository call returns, so a
            // thrown failure leaves the user on the same step with the same input.
            kind == "signup" && phase == 0 -> { repository.signUp(email, password, repeat, referral); phase = 1 }
            // Any signup phase other than 0 confirms the code; this is the only signup path that
            // reports the flow as finished.
            kind == "signup" -> { repository.confirmSignUp(email, code); return true }
            // From here on every kind other than "signup" follows the recovery steps.
            phase == 0 -> { repository.requestRecovery(email); phase = 1 }
            // The Boolean from verifyRecovery decides whether phase 2 also asks for an
            // authenticator code.
            phase == 1 -> { needsAuthenticator = repository.verifyRecovery(email, code); phase = 2 }
            else -> return repository.resetPassword(password, repeat, totp)
        }
        return false
    }
    // All three kinds share the same card, footer message, back button and shortcut row below the
    // kind-specific fields.
    AluminiumCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Signup titles follow the phase and profile titles follow complete; every other kind
            // is titled as recovery.
            Text(
                when {
                    kind == "signup" -> if (phase == 0) "Criar minha conta" else "Confirmar e-mail"
                    kind == "profile" -> if (complete) "Meu cadastro" else "Concluir cadastro"
                    else -> "Recuperar senha"
                }, style = MaterialTheme.typography.titleLarge
            )
            // "profile" gets the registration form; every other kind string falls into the e-mail
            // flow branch.
            when (kind) {
                "profile" -> {
                    // key(formOwner) discards the remembered avatar repository and panel state
                    // whenever the owner changes, so a new owner never sees the previous owner's
                    // avatar state.
                    key(formOwner) {
                        val avatarRepository = remember(repository) { repository.avatarRepository() }
                        // The avatar panel stays disabled while busy and while no owner is known.
                        AvatarPanel(avatarRepository, !busy && formOwner != null)
                    }
                    // A completed profile shows read-only text; the CPF is neither shown nor
                    // editable here.
                    if (complete) {
                        Text("Cadastro concluído. Seu CPF já está vinculado e não precisa ser informado novamente.")
                        androidx.compose.material3.Text(name)
                        // For example model "Sedan", year "2019" and fuel "flex" show as "Sedan ·
                        // 2019 · flex".
                        androidx.compose.material3.Text("$model · $year · $fuel")
                        androidx.compose.material3.Text(phone)
                    } else {
                        Text(
                            "Preencha uma única vez após confirmar seu e-mail. O CPF não pode ser trocado por este formulário.",
                            style = MaterialTheme.typography.bodySmall
                        )
                        // Every field is disabled while busy, so the values cannot change while a
                        // save is running.
                        OutlinedTextField(
                            name,
                            { name = it },
                            Modifier.fillMaxWidth(),
                            enabled = !busy,
                            textStyle = DriveMaxFieldText,
                            singleLine = true,
                            label = { Text("Nome completo") })
                        OutlinedTextField(
                            phone,
                            { phone = it },
                            Modifier.fillMaxWidth(),
                            enabled = !busy,
                            textStyle = DriveMaxFieldText,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            label = { Text("WhatsApp") })
                        OutlinedTextField(
                            cpf,
                            { cpf = it },
                            Modifier.fillMaxWidth(),
                            enabled = !busy,
                            textStyle = DriveMaxFieldText,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            label = { Text("CPF") })
                        OutlinedTextField(
                            model,
                            { model = it },
                            Modifier.fillMaxWidth(),
                            enabled = !busy,
                            textStyle = DriveMaxFieldText,
                            singleLine = true,
                            label = { Text("Modelo do veículo") })
                        // Non-digits are dropped and only four digits are kept: typing "20a19x5"
                        // gives "20195", cut to "2019".
                        OutlinedTextField(
                            year,
                            { year = it.filter { c -> c in '0'..'9' }.take(4) },
                            Modifier.fillMaxWidth(),
                            enabled = !busy,
                            textStyle = DriveMaxFieldText,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            label = { Text("Ano") })
                        // The Box anchors the dropdown menu to the fuel button.
                        Box {
                            DriveMaxOutlinedButton(
                                { fuelExpanded = true },
                                enabled = !busy
                            ) { Text(fuel) }
                            DropdownMenu(
                                expanded = fuelExpanded,
                                onDismissRequest = { fuelExpanded = false }) {
                                // Picking an option stores it as fuel and closes the menu;
                                // dismissing the menu leaves fuel unchanged.
                                RegistrationRules.fuels.forEach { option ->
                                    androidx.compose.material3.DropdownMenuItem(text = {
                                        Text(option)
                                    }, onClick = {
                                        fuel = option
                                        fuelExpanded = false
                                    })
                                }
                            }
                        }
                        // The registration is built from the field values at click time, before
                        // the coroutine starts, so later edits do not affect this save.
                        DriveMaxButton(
                            onClick = {
                                val profile = DriverRegistration(
                                    name,
                                    phone,
                                    model,
                                    year,
                                    fuel,
                                    cpf
                                )
                                work(
                                    scope,
                                    busyState,
                                    messageState,
                                    failedState,
                                    kind,
                                    identityConflictState
                                ) {
                                    // The owner is checked again when the action runs on the IO
                                    // thread, so a sign-out or account switch after the click
                                    // fails the save with a 403 AuthFailure.
                                    repository.completeRegistration(
                                        profile,
                                        requireFormOwner(
                                            formOwner,
                                            currentFormOwner
                                        )
                                    )
                                    // Reached only when completeRegistration returns without
                                    // throwing; it runs inside the IO context of work. Unlike the
                                    // merge path, complete is not set here.
                                    onProfileComplete()
                                }
                            },
                            Modifier.fillMaxWidth(),
                            enabled = !busy && formOwner != null
                        ) { Text("Concluir cadastro") }
                        // Shown only after work saw a 409 AuthFailure on this profile form; the
                        // registration fields above stay filled so the merge can reuse them.
                        if (identityConflict) {
                            Text("Unificar meu cadastro", style = MaterialTheme.typography.titleMedium)
                            Text(
                                "Valide o acesso à conta anterior. Seu e-mail atual confirmado será mantido; a senha da conta anterior continuará válida. O histórico, os pagamentos e a data original do teste permanecem na conta original.",
                                style = MaterialTheme.typography.bodySmall
                            )
                            OutlinedTextField(
                                currentPassword,
                                { currentPassword = it },
                                Modifier.fillMaxWidth(),
                                enabled = !busy,
                                textStyle = DriveMaxFieldText,
                                singleLine = true,
                                visualTransformation = PasswordVisualTransformation(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                                label = { Text("Senha atual") })
                            // Editing the previous e-mail clears the confirmation, so the checkbox
                            // always refers to the address currently typed.
                            OutlinedTextField(
                                previousEmail,
                                {
                                    previousEmail = it
                                    mergeConfirmed = false
                                },
                                Modifier.fillMaxWidth(),
                                enabled = !busy,
                                textStyle = DriveMaxFieldText,
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                                label = { Text("E-mail da conta anterior") })
                            OutlinedTextField(
                                previousPassword,
                                { previousPassword = it },
                                Modifier.fillMaxWidth(),
                                enabled = !busy,
                                textStyle = DriveMaxFieldText,
                                singleLine = true,
                                visualTransformation = PasswordVisualTransformation(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                                label = { Text("Senha da conta anterior") })
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The merge button below stays disabled until this box is checked.
                                Checkbox(mergeConfirmed, { mergeConfirmed = it }, enabled = !busy)
                                Text(
                                    "Confirmo que as duas contas são minhas e autorizo unificar o acesso com meu e-mail atual.",
                                    Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            // Enabled only when not busy, the box is checked, both passwords are
                            // non-blank and AuthPolicy.validEmail accepts the trimmed previous
                            // e-mail. Passwords and e-mail are copied to locals at click time for
                            // the coroutine.
                            DriveMaxButton(
                                onClick = {
                                    val profile = DriverRegistration(
                                        name,
                                        phone,
                                        model,
                                        year,
                                        fuel,
                                        cpf
                                    )
                                    val priorEmail = previousEmail
                                    val priorPassword = previousPassword
                                    val activePassword = currentPassword
                                    work(
                                        scope,
                                        busyState,
                                        messageState,
                                        failedState,
                                        kind,
                                        identityConflictState
                                    ) {
                                        // Sends the same mergeRequest id on every attempt and
                                        // rechecks the owner just before the call.
                                        repository.mergeRegistration(
                                            profile,
                                            activePassword,
                                            priorEmail,
                                            priorPassword,
                                            mergeRequest,
                                            requireFormOwner(
                                                formOwner,
                                                currentFormOwner
                                            )
                                        )
                                        // Passwords, the checkbox and the conflict section are
                                        // cleared only after a successful merge; on failure they
                                        // stay so the user can correct and retry.
                                        currentPassword = ""
                                        previousPassword = ""
                                        mergeConfirmed = false
                                        identityConflict = false
                                        complete = true
                                        onProfileComplete()
                                    }
                                },
                                Modifier.fillMaxWidth(),
                                enabled = !busy && mergeConfirmed && currentPassword.isNotBlank() &&
                                    previousPassword.isNotBlank() && AuthPolicy.validEmail(previousEmail.trim())
                            ) { Text("Unificar cadastro") }
                            Text(
                                "Sem acesso à conta anterior? Volte ao login, use Esqueci minha senha ou procure o suporte. Não é necessário criar outra conta.",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }

                else -> {
                    // The e-mail is editable only in phase 0, so the address used to request a
                    // code stays fixed for the later steps.
                    OutlinedTextField(
                        email,
                        { email = it },
                        Modifier.fillMaxWidth(),
                        enabled = !busy && phase == 0,
                        textStyle = DriveMaxFieldText,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        label = { Text("E-mail") })
                    // New-password fields appear only when a password is being chosen: signup
                    // phase 0 and recovery phase 2.
                    if (kind == "signup" && phase == 0 || kind == "recovery" && phase == 2) {
                        val mask =
                            if (visible) VisualTransformation.None else PasswordVisualTransformation()
                        OutlinedTextField(
                            password,
                            { password = it },
                            Modifier.fillMaxWidth(),
                            enabled = !busy,
                            textStyle = DriveMaxFieldText,
                            singleLine = true,
                            visualTransformation = mask,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            label = { Text("Senha") })
                        OutlinedTextField(
                            repeat,
                            { repeat = it },
                            Modifier.fillMaxWidth(),
                            enabled = !busy,
                            textStyle = DriveMaxFieldText,
                            singleLine = true,
                            visualTransformation = mask,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            label = { Text("Repita a senha") })
                        TextButton(onClick = { visible = !visible }, enabled = !busy) {
                            Text(if (visible) "Ocultar senha" else "Mostrar senha")
                        }
                        // The rule is only displayed here; no length or character check is done in
                        // this form.
                        Text(
                            "Use de 10 a 128 caracteres, com letras e números.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The invitation code is asked only at signup phase 0 and is passed to signUp.
                    if (kind == "signup" && phase == 0) {
                        OutlinedTextField(
                            referral,
                            { referral = it },
                            Modifier.fillMaxWidth(),
                            enabled = !busy,
                            textStyle = DriveMaxFieldText,
                            singleLine = true,
                            label = { Text("Código de convite") })
                        // LearnMoreBox gets a Portuguese and an English label for the same topic.
                        LearnMoreBox("convite e teste gratuito", "invitation and free trial") {
                            Text("Informe o código de convite, se tiver um.")
                        }
                    }
                    // Phase 1 means an e-mail code is expected, in both signup and recovery;
                    // AuthPolicy.emailCodeInput filters every edit.
                    if (phase == 1) {
                        Text(
                            "Digite o código recebido no seu e-mail. Não é um código do Google Authenticator.",
                            style = MaterialTheme.typography.bodySmall
                        )
                        OutlinedTextField(
                            code,
                            { code = AuthPolicy.emailCodeInput(it) },
                            Modifier.fillMaxWidth(),
                            enabled = !busy,
                            textStyle = DriveMaxFieldText,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            visualTransformation = PasswordVisualTransformation(),
                            label = { Text("Código") })
                    }
                    // The authenticator field appears only when verifyRecovery returned true at
                    // phase 1.
                    if (kind == "recovery" && phase == 2 && needsAuthenticator) {
                        Text("Proteção exclusiva do SuperAdmin", style = MaterialTheme.typography.titleMedium)
                        // Only digits are kept, up to six: typing "12 34-567" gives "1234567", cut
                        // to "123456".
                        OutlinedTextField(
                            totp,
                            { totp = it.filter { c -> c in '0'..'9' }.take(6) },
                            Modifier.fillMaxWidth(),
                            enabled = !busy,
                            textStyle = DriveMaxFieldText,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            visualTransformation = PasswordVisualTransformation(),
                            label = { Text("Código do autenticador") })
                    }
                    // All fields are copied at click time; when submit reports the flow finished,
                    // onDone gets the copied e-mail and password. After a recreation the password
                    // is empty, since it is not saved.
                    DriveMaxButton(
                        onClick = {
                            val enteredEmail = email
                            val enteredPassword = password
                            val enteredRepeat = repeat
                            val enteredCode = code
                            val enteredTotp = totp
                            val enteredReferral = referral
                            work(
                                scope,
                                busyState,
                                messageState,
                                failedState,
                                kind,
                                identityConflictState
                            ) {
                                // submit runs inside work's IO context, so its phase and
                                // needsAuthenticator writes and the onDone call happen there too.
                                if (submit(
                                    kind,
                                    enteredEmail,
                                    enteredPassword,
                                    enteredRepeat,
                                    enteredCode,
                                    enteredTotp,
                                    enteredReferral
                                )) onDone(enteredEmail, enteredPassword)
                            }
                        },
                        Modifier.fillMaxWidth(),
                        enabled = !busy
                    ) { Text("Continuar") }
                    // Resending leaves phase unchanged: signup asks for a new confirmation e-mail,
                    // any other kind requests recovery again.
                    if (phase == 1) {
                        DriveMaxOutlinedButton(
                            {
                                val enteredEmail = email
                                work(
                                    scope,
                                    busyState,
                                    messageState,
                                    failedState,
                                    kind,
                                    identityConflictState
                                ) {
                                    if (kind == "signup") repository.resendConfirmation(enteredEmail) else repository.requestRecovery(enteredEmail)
                                }
                            },
                            Modifier.fillMaxWidth(),
                            enabled = !busy
                        ) { Text("Reenviar código") }
                    }
                    if (kind == "signup" && phase == 0) {
                        // Moves straight to code entry without calling signUp, for a user who
                        // already has a code for the typed e-mail.
                        TextButton({ phase = 1 }, enabled = !busy) { Text("Já recebi o código") }
                    }
                    // Cancel clears local recovery state and returns to phase 0, wiping password,
                    // repeat and authenticator text; the e-mail and the code field keep their
                    // values.
                    if (kind == "recovery" && phase == 2) {
                        TextButton(
                            onClick = {
                                repository.clearRecoveryLocally()
                                phase = 0
                                password = ""
                                repeat = ""
                                totp = ""
                            }, enabled = !busy
                        ) {
                            Text("Cancelar")
                        }
                    }
                    Text(
                        "Confira sua caixa de entrada e o spam. Não compartilhe o código.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Shown while a load or an action from work is running.
            if (busy) {
                androidx.compose.material3.LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // The message is hidden when blank; work clears it at the start of every action.
            if (message.isNotBlank()) {
                val messageColor =
                    if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                Text(message, color = messageColor)
            }
            // Back is disabled while busy, like every other control.
            DriveMaxOutlinedButton({ onBack() }, Modifier.fillMaxWidth(), enabled = !busy) {
                Text("Voltar")
            }
            // The shortcut labels switch to English only when LocalAppLanguage is exactly "en".
            val englishLanguage =
                LocalAppLanguage.current == "en"
            // The scope key includes kind and owner, so each form and owner gets its own key.
            // "login" calls onBack like the Voltar button; signup and recovery are disabled on the
            // profile form and when no onSwitchFlow is given.
            PageShortcutR361(
                scopeKey = "account-form:$kind:$formOwner",
                visible = !busy,
                label = if (englishLanguage) "Access actions" else "Ações de acesso",
                actions = listOf(
                    PageShortcutActionR361(
                        "login",
                        if (englishLanguage) "Sign in" else "Entrar",
                        Icons.Outlined.Login,
                        enabled = !busy,
                        onClick = onBack
                    ),
                    PageShortcutActionR361(
                        "signup",
                        if (englishLanguage) "Create account" else "Criar conta",
                        Icons.Outlined.PersonAdd,
                        enabled = !busy && kind != "profile" && onSwitchFlow != null,
                        onClick = { onSwitchFlow?.invoke("signup") }
                    ),
                    PageShortcutActionR361(
                        "recovery",
                        if (englishLanguage) "Reset password" else "Recuperar senha",
                        Icons.Outlined.LockReset,
                        enabled = !busy && kind != "profile" && onSwitchFlow != null,
                        onClick = { onSwitchFlow?.invoke("recovery") }
                    )
                )
            )
        }
    }
}

/**
 * Returns the owner the form was opened for, and fails when there is none or when the signed-in
 * owner has changed since.
 */
private fun requireFormOwner(formOwner: String?, current: State<String?>): String {
    // For example a form opened for owner "a" fails once the current owner is "b" or null, and a
    // null formOwner always fails.
    if (formOwner == null || current.value != formOwner) throw AuthFailure("A conta mudou. Reabra o cadastro.", 403)
    return formOwner
}

/**
 * Runs one form action off the main thread with busy set. A failure shows its safe message in the
 * error color; a 409 answer on the profile form opens the merge section.
 */
private fun work(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    failed: MutableState<Boolean>,
    kind: String,
    identityConflict: MutableState<Boolean>,
    action: () -> Unit,
) {
    // busy is set synchronously before launch, so a second tap before the coroutine starts returns
    // here instead of running the action twice.
    if (busy.value) return
    busy.value = true
    // Clearing the old message and error flag first means a retry never shows the previous
    // failure.
    message.value = ""
    failed.value = false
    scope.launch {
        try {
            // The action runs on Dispatchers.IO, so repository calls and any callbacks or state
            // writes inside it happen off the main thread.
            withContext(Dispatchers.IO) { action() }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failed.value = true
            // Only AuthFailure text is shown; any other exception gets the generic connection
            // message.
            message.value = (error as? AuthFailure)?.safeMessage ?: "Não foi possível concluir. Confira sua conexão."
            // A 409 opens the merge section only on the profile form; other kinds just show the
            // message.
            if (kind == "profile" && (error as? AuthFailure)?.status == 409) identityConflict.value = true
        } finally {
            // Runs for success, failure and cancellation, so the form always unlocks.
            busy.value = false
        }
    }
}
