/*
 * Compose panel that walks a user through deleting their account in two stages: a password step
 * that reauthenticates and learns whether the account is admin, then a confirmation step that
 * calls delete with the typed phrase and code. Every repository call that reaches the server goes
 * through the local work helper on the IO dispatcher. That helper drops taps while busy, shows the
 * failure text and wipes password and code afterwards. Leaving the composition or pressing Voltar
 * also asks the repository to clear its local state.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AccountDeletionPanel(
    repository: AccountDeletionRepository,
    onDeleted: () -> Unit,
    onBack: () -> Unit
) {
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var ready by remember { mutableStateOf(false) }
    var admin by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Keyed on repository, so onDispose runs both when the panel leaves composition and when a
    // different repository is passed in, calling clearLocally on the one being replaced.
    DisposableEffect(repository) {
        onDispose { repository.clearLocally() }
    }

    // The busy check makes a second tap a no-op while an action is running. Only an AuthFailure's
    // safeMessage is shown to the user; any other exception gets the generic connection text.
    fun work(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        message = ""
        scope.launch {
            try {
                block()
            } catch (error: Exception) {
                message = (error as? AuthFailure)?.safeMessage
                    ?: "Não foi possível conectar. Tente novamente."
            } finally {
                // Runs after success and failure alike, so a failed reauthenticate means the
                // password must be typed again; the confirmation text is kept.
                password = ""
                code = ""
                busy = false
            }
        }
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Excluir minha conta", style = MaterialTheme.typography.titleLarge)
            Text("Remove seu acesso, cadastro, foto de perfil e comprovantes enviados. Esta ação é definitiva.")
            Text(
                "Registros financeiros e identificação protegida para evitar bônus repetidos podem ser retidos. " +
                    "A exclusão não solicita estorno nem cancela cobrança externa.",
                style = MaterialTheme.typography.bodySmall
            )
            // ready turns true only if reauthenticate returns without throwing; if it throws, the
            // panel stays on the password step.
            if (!ready) {
                OutlinedTextField(password, { password = it },
                    Modifier.fillMaxWidth(), enabled = !busy, textStyle = DriveMaxFieldText,
                    label = { Text("Senha") }, visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true)
                DriveMaxButton({
                    work {
                        // The Boolean returned by reauthenticate decides whether the code field is
                        // shown in the next step.
                        admin = withContext(Dispatchers.IO) { repository.reauthenticate(password) }
                        ready = true
                    }
                }, enabled = !busy) { Text("Continuar") }
            } else {
                // Only admin accounts must also supply a numeric code
                if (admin) {
                    // Keeps digits only and caps them at six, so pasting "12a3456789" yields
                    // "123456".
                    OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6) },
                        Modifier.fillMaxWidth(), enabled = !busy, textStyle = DriveMaxFieldText,
                        label = { Text("Código") }, visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true)
                }
                OutlinedTextField(confirmation, { confirmation = it }, Modifier.fillMaxWidth(),
                    enabled = !busy, textStyle = DriveMaxFieldText,
                    label = { Text("Digite EXCLUIR MINHA CONTA") }, singleLine = true)
                DriveMaxButton({
                    work {
                        // onDeleted is reached only if delete returns without throwing; otherwise
                        // the catch in work shows the message.
                        withContext(Dispatchers.IO) { repository.delete(confirmation, code) }
                        onDeleted()
                    }
                }, enabled = !busy && confirmation == "EXCLUIR MINHA CONTA") { Text("Excluir conta") }
                // Returns to the password step locally with no network call; admin is not reset
                // here but is overwritten by the next reauthenticate.
                TextButton(onClick = {
                    repository.clearLocally()
                    ready = false
                    confirmation = ""
                }, enabled = !busy) { Text("Voltar") }
            }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (message.isNotBlank()) {
                Text(message, color = MaterialTheme.colorScheme.error)
            }
            // Because this goes through work, onBack fires only after cancel succeeds; on failure
            // the error is shown and the panel stays open.
            DriveMaxOutlinedButton({
                work {
                    withContext(Dispatchers.IO) { repository.cancel() }
                    onBack()
                }
            }, enabled = !busy) { Text("Cancelar") }
        }
    }
}
