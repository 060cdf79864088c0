package br.com.calvizo.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import br.com.calvizo.backend.BackendStandIn
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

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

    private fun open(auth: AuthRepository): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The manifest's normal permission, which a device grants at install.
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.HIDE_OVERLAY_WINDOWS)
        activity.setContent { AdminWorkspace(auth, revision = 0, onState = {}) }
        return activity
    }

    /** The texts shown once the role check and loads (on the IO dispatcher) have finished. */
    private fun settled(activity: ComponentActivity): List<String> {
        repeat(40) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        return screenTexts(activity)
    }

    private fun workspace(auth: AuthRepository) = settled(open(auth))

    /** The Compose semantics root among a window's views. */
    private fun root(view: View): SemanticsNode? = (view as? ViewRootForTest)?.semanticsOwner?.unmergedRootSemanticsNode
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }

    /** The semantics root of the dialog shown last (the workspace's forms and confirmations are dialogs). */
    private fun dialog(): SemanticsNode = root(ShadowDialog.getLatestDialog().window!!.decorView)!!

    private fun texts(node: SemanticsNode): List<String> = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    /** Clicks the nearest clickable node around the first node showing this text. */
    private fun click(root: SemanticsNode, label: String) {
        fun find(node: SemanticsNode): SemanticsNode? =
            if (node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true) node else node.children.firstNotNullOfOrNull(::find)
        val shown = find(root) ?: error("$label not shown")
        generateSequence(shown) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
    }

    private fun click(activity: ComponentActivity, label: String) = click(root(activity.window.decorView)!!, label)

    @Test
    fun onlyTheServersAdministratorSeesTheAdministrativeContent() {
        val common = workspace(signedIn("comum@exemplo.example"))
        assertTrue(common.toString(), "Validar acesso e atualizar" in common && "Administrativo" !in common && "Usuários" !in common)
        assertTrue(common.toString(), "Acesso restrito ao SuperAdmin com senha e Google Authenticator." in common)

        val admin = signedIn(AuthPolicy.ADMIN_EMAIL)
        val beforeRole = workspace(admin)
        assertTrue(beforeRole.toString(), "Administrativo" !in beforeRole)
        backend.makeAdministrator(AuthPolicy.ADMIN_EMAIL)
        val granted = workspace(admin)
        assertTrue(granted.toString(), "Administrativo" in granted && "Usuários" in granted)
    }

    @Test
    fun anAdministratorOpensAUsersCardAndItsPayments() {
        signedIn("motorista@exemplo.example")
        val admin = signedIn(AuthPolicy.ADMIN_EMAIL)
        backend.makeAdministrator(AuthPolicy.ADMIN_EMAIL)
        val repository = AdminRepository(admin)
        val driver = repository.users("motorista").admRows("items").single().admText("user_id")
        repository.execute(repository.saveReceipt(null, driver, "19.90", "pix-balcao", "premium", "conferido no extrato"))

        val activity = open(admin)
        settled(activity)
        click(activity, "Usuários")
        settled(activity)
        click(activity, "Resultados")
        val users = settled(activity)
        assertTrue(users.toString(), "motorista@exemplo.example" in users)
        click(activity, "Pagamentos") // the user card's shortcut to the profile's payments tab
        val payments = settled(activity)
        assertTrue(payments.toString(), "Manual · Registrado" in payments && "Incluir recebimento" in payments)
        click(activity, "Incluir recebimento")
        settled(activity)
        assertTrue(texts(dialog()).toString(), "Novo lançamento manual" in texts(dialog()))
        click(dialog(), "Cancelar")
        settled(activity)

        // Voiding the manual receipt: its fold's action, the reason, then the confirmation.
        click(activity, "Manual · Registrado")
        settled(activity)
        click(activity, "Estornar")
        settled(activity)
        fun findField(node: SemanticsNode): SemanticsNode? = if (SemanticsActions.SetText in node.config) node else node.children.firstNotNullOfOrNull(::findField)
        findField(dialog())!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("lançado em duplicidade"))
        settled(activity)
        click(dialog(), "Revisar e confirmar")
        settled(activity)
        click(dialog(), "Confirmar")
        settled(activity)
        assertEquals("voided", repository.detail(driver).admRows("manual_receipts").single().admText("status"))
    }
}
