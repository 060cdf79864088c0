package br.com.calvizo.app

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import br.com.calvizo.backend.BackendStandIn
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The administrative page decides from the server's role alone whether its content shows. */
@RunWith(RobolectricTestRunner::class)
class AdminWorkspaceTest {
    private val backend = BackendStandIn.start()

    @After
    fun stop() = backend.stop()

    private fun signedIn(email: String): AuthRepository {
        val auth = AuthRepository(MemoryStore())
        AccountAccessRepository(auth).run { signUp(email, "senha12345", "senha12345", ""); confirmSignUp(email, backend.mailbox.getValue(email)) }
        auth.login(email, "senha12345")
        return auth
    }

    /** The texts shown once the role check and loads (on the IO dispatcher) have finished. */
    private fun workspace(auth: AuthRepository): List<String> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The manifest's normal permission, which a device grants at install.
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.HIDE_OVERLAY_WINDOWS)
        activity.setContent { AdminWorkspace(auth, revision = 0, onState = {}) }
        var shown = screenTexts(activity)
        repeat(40) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            shown = screenTexts(activity)
        }
        return shown
    }

    @Test
    fun onlyTheServersAdministratorSeesTheAdministrativeContent() {
        val common = workspace(signedIn("comum@exemplo.example"))
        assertTrue(common.toString(), "Validar acesso e atualizar" in common && "Administrativo" !in common && "Usuários" !in common)

        val admin = signedIn(AuthPolicy.ADMIN_EMAIL)
        val beforeRole = workspace(admin)
        assertTrue(beforeRole.toString(), "Administrativo" !in beforeRole)
        backend.makeAdministrator(AuthPolicy.ADMIN_EMAIL)
        val granted = workspace(admin)
        assertTrue(granted.toString(), "Administrativo" in granted && "Usuários" in granted)
    }
}
