package br.com.calvizo.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sets the private trip's session: CHECKING while the stored session is verified, then VERIFIED,
 * GUEST (nobody signed in), EXPIRED (the session was refused) or RETRY (it could not be verified).
 */
internal suspend fun checkPrivateTripSession(repository: AuthRepository, owner: String?, session: MutableState<PrivateTripSession?>) {
    session.value = PrivateTripSession.CHECKING
    val checked = try {
        AuthSessionInspection.afterSuccess(withContext(Dispatchers.IO) { fetchAuth(repository) }.signedIn)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        AuthSessionInspection.afterFailure(cause)
    }
    session.value = when (checked) {
        AuthInspectionState.VERIFIED -> PrivateTripSession.VERIFIED
        AuthInspectionState.SIGN_IN -> if (owner == null) PrivateTripSession.GUEST else PrivateTripSession.EXPIRED
        else -> PrivateTripSession.RETRY
    }
}

/** The line shown in place of the private-trip workspace while the gate is not READY. */
@Composable
internal fun PrivateTripAccessLine(access: PrivateTripAccess, onSignIn: () -> Unit, onRetry: () -> Unit) {
    Text(
        when (access) {
            PrivateTripAccess.GUEST -> "Entre na sua conta para preparar seu orçamento particular."
            PrivateTripAccess.EXPIRED -> "Sua sessão expirou. Entre novamente para consultar seus dados."
            PrivateTripAccess.RETRY -> "Não foi possível verificar sua sessão. Confira a conexão e tente novamente."
            PrivateTripAccess.BLOCKED -> "O acesso desta conta está restrito. Consulte o suporte."
            else -> "Aguarde a recuperação segura da sessão."
        }
    )
    if (access == PrivateTripAccess.GUEST || access == PrivateTripAccess.EXPIRED) TextButton(onClick = onSignIn) { Text("Entrar") }
    if (access == PrivateTripAccess.RETRY) TextButton(onClick = onRetry) { Text("Tentar novamente") }
}
