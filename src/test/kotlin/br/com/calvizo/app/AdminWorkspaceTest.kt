/*
 * Robolectric tests of the administrative Compose screens. Each test signs accounts up against a
 * backend started for that test and promotes one to administrator through the backend, before or
 * after opening a screen. open mounts AdminWorkspace in a bare activity. settled then polls real
 * time and the main looper until the visible texts stop changing, because role checks and loads
 * finish off the main thread. Clicks go through semantics actions: a node is found by its text,
 * and the nearest clickable node at or above it is clicked. dialog reads the latest Dialog's own
 * window, where forms and confirmations are drawn. Several tests then check the server through the
 * repositories.
 */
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
import java.util.UUID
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
    /**
     * A new backend for each test instance, shut down by stop after the test.
     */
    private val backend = BackendStandIn.start()

    @After
    fun stop() = backend.stop()

    /**
     * Delegates to the shared sign-up-and-in helper. A caller can pass its own store to read the
     * session JSON later, as the legal acceptance calls do.
     */
    private fun signedIn(email: String, store: MemoryStore = MemoryStore()) = signUpAndIn(backend, email, store)

    /**
     * Nothing has loaded when this returns, so callers wait with settled or settle before reading.
     */
    private fun open(auth: AuthRepository): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The manifest's normal permission, which a device grants at install.
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.HIDE_OVERLAY_WINDOWS)
        // Mounted with revision 0 and a callback that ignores state changes, so only the
        // workspace's own loading drives what shows.
        activity.setContent { AdminWorkspace(auth, revision = 0, onState = {}) }
        return activity
    }

    /** The texts shown once the role check and loads (on the IO dispatcher) have finished: unchanged for a second. */
    private fun settled(activity: ComponentActivity): List<String> {
        var shown = emptyList<String>()
        var unchanged = 0
        // The 20-second deadline ends the wait without failing. The last texts seen are returned,
        // and the caller's assertions report what stalled.
        val deadline = System.currentTimeMillis() + 20_000
        while (unchanged < 20 && System.currentTimeMillis() < deadline) {
            // Sleeping gives work on other threads real time to progress, while idleFor advances
            // the main looper's clock by 50 ms so delayed main-thread work runs too.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // A list equal to the previous one adds to the streak; any difference stores the new
            // list and resets the count. Twenty equal rounds of 50 ms, about one second, end the
            // loop. The comparison starts from an empty list, so a screen that stays empty also
            // settles.
            screenTexts(activity).let { if (it == shown) unchanged++ else { shown = it; unchanged = 0 } }
        }
        return shown
    }

    private fun workspace(auth: AuthRepository) = settled(open(auth))

    /** The Compose semantics root among a window's views. */
    private fun root(view: View): SemanticsNode? = (view as? ViewRootForTest)?.semanticsOwner?.unmergedRootSemanticsNode
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }

    /** The semantics root of the dialog shown last (the workspace's forms and confirmations are dialogs). */
    private fun dialog(): SemanticsNode = root(ShadowDialog.getLatestDialog().window!!.decorView)!!

    /**
     * Flattens a node's texts and all its descendants' texts depth-first; a node without a Text
     * property adds nothing itself, but its children are still visited.
     */
    private fun texts(node: SemanticsNode): List<String> = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    /** Clicks the nearest clickable node around the first node showing this text. */
    private fun click(root: SemanticsNode, label: String) {
        // Returns the first node, depth-first, whose Text entries include the label exactly; a
        // partial match does not count.
        fun find(node: SemanticsNode): SemanticsNode? =
            if (node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true) node else node.children.firstNotNullOfOrNull(::find)
        val shown = find(root) ?: error("$label not shown")
        // generateSequence starts at the found node, so a clickable text node is clicked directly;
        // otherwise the search climbs through parents, and first throws if no ancestor has
        // OnClick.
        generateSequence(shown) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Waits (a slow load can pause longer than settled's second) until the label shows, then clicks it. */
    /** The workspace opened on Usuários with its results fold open. */
    private fun userResults(auth: AuthRepository) = open(auth).also { settled(it); click(it, "Usuários"); settled(it); click(it, "Resultados") }

    /**
     * Unlike the overload above, this one first waits for the label to appear on screen, then
     * searches from the activity's Compose root.
     */
    private fun click(activity: ComponentActivity, label: String) {
        settle { label in screenTexts(activity) }
        click(root(activity.window.decorView)!!, label)
    }

    @Test
    fun onlyTheServersAdministratorSeesTheAdministrativeContent() {
        // A common account sees the access-check button and the restricted notice, but no
        // administrative sections.
        val common = workspace(signedIn("comum@exemplo.example"))
        assertTrue(common.toString(), "Validar acesso e atualizar" in common && "Administrativo" !in common && "Usuários" !in common)
        assertTrue(common.toString(), "Acesso restrito ao SuperAdmin com senha e Google Authenticator." in common)

        val admin = signedIn(AuthPolicy.ADMIN_EMAIL)
        // The administrator e-mail alone is not enough: before the backend grants the role, this
        // session sees no administrative content.
        val beforeRole = workspace(admin)
        assertTrue(beforeRole.toString(), "Administrativo" !in beforeRole)
        backend.makeAdministrator(AuthPolicy.ADMIN_EMAIL)
        // After the role is granted, a newly opened workspace shows the sections, so the decision
        // follows the server's answer.
        val granted = workspace(admin)
        assertTrue(granted.toString(), "Administrativo" in granted && "Usuários" in granted)
    }

    @Test
    fun anAdministratorMarksAManualPixReceiptAsReceivedFromTheList() {
        val customer = signedIn("pixcliente@exemplo.example")
        val owner = PaymentRules.owner("pixcliente@exemplo.example")
        // configuration is read before the quote is requested, as the app does before quoting.
        val quote = ManualPixRepository(customer).run { configuration(owner); quote("premium_monthly", owner) }
        val admin = signedIn(AuthPolicy.ADMIN_EMAIL)
        backend.makeAdministrator(AuthPolicy.ADMIN_EMAIL)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The section is mounted on its own, with an empty refresh signal and a no-op for lost
        // authorization, rather than through the workspace.
        activity.setContent { ManualPixAdminSection(admin, refreshSignal = "", onAuthorizationLost = {}) }
        settle { "Pix próprio" in screenTexts(activity) }
        assertTrue(clickText(activity.window.decorView, "Pix próprio"))
        settle { "Pedido: ${quote.quoteId}" in screenTexts(activity) }
        val nodes = semanticsNodes(activity.window.decorView)
        // row is the quote line's index in the flattened node list, or -1 when the line is
        // missing, which the assertion below rejects.
        val row = nodes.indexOfFirst { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Pedido: ${quote.quoteId}" } == true }
        assertTrue(screenTexts(activity).toString(), row >= 0 && "Aguardando comprovante" in screenTexts(activity))
        // A draft's first action is the receipt review; its dialog asks for the check box before confirming.
        nodes.drop(row).first { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action?.invoke()
        settle { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        // The check box is the first node in the dialog with a ToggleableState, and it is ticked
        // through its OnClick action.
        semanticsNodes(dialog).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }.config[SemanticsActions.OnClick].action?.invoke()
        assertTrue(clickText(dialog, "Confirmar"))
        settle { "Comprovante recebido" in screenTexts(activity) }
        // The server, not just the screen, must now hold the quote in REVIEW.
        assertEquals("REVIEW", ManualPixAdminRepository(admin).get(quote.quoteId).status)
        assertTrue(screenTexts(activity).toString(), "Comprovante recebido" in screenTexts(activity))
    }

    @Test
    fun theCommercialPanelLoadsForTheAdministratorAndDiscardsLocalEditsOnReload() {
        val admin = signedIn(AuthPolicy.ADMIN_EMAIL)
        backend.makeAdministrator(AuthPolicy.ADMIN_EMAIL)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { AdminCommercialPanel(admin) }
        // A line starting with "Revisão " shows that the catalogue revision has loaded.
        settle { screenTexts(activity).any { it.startsWith("Revisão ") } }
        assertTrue(clickText(activity.window.decorView, "Preços e cartões"))
        // The title field is the editable node that has a direct child carrying the field's label
        // text. The node list is rebuilt for each candidate.
        val title = semanticsNodes(activity.window.decorView).first { node ->
            node.config.getOrNull(SemanticsActions.SetText) != null && semanticsNodes(activity.window.decorView).any { it.parent?.id == node.id && it.config.getOrNull(SemanticsProperties.Text)?.any { text -> text.text == "Título · até 80 caracteres" } == true }
        }
        title.config[SemanticsActions.SetText].action?.invoke(AnnotatedString("Rascunho local"))
        settle { "Rascunho local" in screenTexts(activity) }
        // Reloading with an unsaved local edit asks for confirmation; choosing Descartar drops the
        // typed title, and the loaded revision line returns.
        assertTrue(clickText(activity.window.decorView, "Atualizar"))
        settle { ShadowDialog.getLatestDialog() != null }
        assertTrue(clickText(ShadowDialog.getLatestDialog().window!!.decorView, "Descartar"))
        settle { "Rascunho local" !in screenTexts(activity) }
        assertTrue(screenTexts(activity).toString(), "Rascunho local" !in screenTexts(activity) && screenTexts(activity).any { it.startsWith("Revisão ") })
    }

    @Test
    fun anAdministratorPublishesAMonthlyPriceThatADriverSeesThenRestoresThePreviousOne() {
        val admin = signedIn(AuthPolicy.ADMIN_EMAIL)
        backend.makeAdministrator(AuthPolicy.ADMIN_EMAIL)
        val activity = open(admin)
        settled(activity)
        click(activity, "Comercial")
        click(activity, "Preços e cartões")
        // Finds the first editable node whose subtree texts include the label, so a label drawn
        // inside the text field counts.
        fun field(label: String) = semanticsNodes(activity.window.decorView).first { SemanticsActions.SetText in it.config && label in texts(it) }
        fun type(label: String, text: String) = field(label).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        // Keeps only the digits of the field's current text, so a shown "29,90" reads as "2990"
        // whatever separator is used.
        fun monthly() = field("Premium mensal · R$").config[SemanticsProperties.EditableText].text.filter(Char::isDigit)
        // Clicks the action, waits until a dialog is actually showing, confirms, then waits for
        // the expected revision line. Checking isShowing keeps an earlier, dismissed dialog from
        // counting as the latest one.
        fun confirm(action: String, state: String) {
            click(activity, action)
            settle { ShadowDialog.getLatestDialog()?.isShowing == true }
            click(dialog(), "Confirmar")
            settle { state in screenTexts(activity) }
        }
        // The published catalogue's draft; a zero price is refused with the panel's own message.
        assertEquals("2990", monthly())
        // Zero is typed and never saved; settled gives validation time to show its message before
        // a valid price replaces it.
        type("Premium mensal · R$", "0")
        settled(activity)
        assertTrue(screenTexts(activity).toString(), "Revise os preços: use um valor positivo com até duas casas decimais." in screenTexts(activity))
        type("Premium mensal · R$", "34,90")
        type("Motivo do rascunho ou da publicação", "reajuste do mensal")
        // Saving a draft takes the revision to 1 while publication stays 0; publishing takes both
        // to 2.
        confirm("Salvar rascunho", "Revisão 1 · publicação 0")
        confirm("Revisar publicação", "Revisão 2 · publicação 2")

        // A driver's Minha assinatura shows the published price; restoring brings the previous one back.
        signedInDriver(backend, activity.application, "mensal@exemplo.example")
        // The driver's screen is a MainActivity in the same application, reading the price the
        // server has just published.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val driver = screen.get()
        assertTrue(clickTag(driver, "main-nav-conta_menu"))
        assertTrue(clickText(driver.window.decorView, "Minha assinatura"))
        settle { "R$34,90" in screenTexts(driver) }
        assertTrue(screenTexts(driver).toString(), "R$34,90" in screenTexts(driver))
        screen.pause().stop().destroy() // its lifecycle-bound work would otherwise run on into the next test

        // Restoring is itself a new revision and publication, number 3, and the form's monthly
        // price returns to the earlier 2990.
        confirm("Restaurar publicação", "Revisão 3 · publicação 3")
        assertEquals("2990", monthly())
    }

    @Test
    fun anAdministratorOpensAUsersCardAndItsPayments() {
        // This account only has to exist for the search below; its session is not used.
        signedIn("motorista@exemplo.example")
        val admin = signedIn(AuthPolicy.ADMIN_EMAIL)
        backend.makeAdministrator(AuthPolicy.ADMIN_EMAIL)
        val repository = AdminRepository(admin)
        // Searching for "motorista" must match exactly one user, or single throws; that user's id
        // then keys the receipt.
        val driver = repository.users("motorista").admRows("items").single().admText("user_id")
        // A manual receipt is recorded directly through the repository, so the screen starts with
        // one registered receipt; execute runs what saveReceipt builds.
        repository.execute(repository.saveReceipt(null, driver, "19.90", "pix-balcao", "premium", "conferido no extrato"))

        val activity = userResults(admin)
        val users = settled(activity)
        assertTrue(users.toString(), "motorista@exemplo.example" in users)
        click(activity, "Pagamentos") // the user card's shortcut to the profile's payments tab
        val payments = settled(activity)
        assertTrue(payments.toString(), "Manual · Registrado" in payments && "Incluir recebimento" in payments)
        click(activity, "Incluir recebimento")
        settled(activity)
        // The receipt form opens in a dialog, and Cancelar closes it without saving.
        assertTrue(texts(dialog()).toString(), "Novo lançamento manual" in texts(dialog()))
        click(dialog(), "Cancelar")
        settled(activity)

        // Voiding the manual receipt: its fold's action, the reason, then the confirmation.
        click(activity, "Manual · Registrado")
        settled(activity)
        click(activity, "Estornar")
        settled(activity)
        // The first editable node in the dialog receives the reason.
        fun findField(node: SemanticsNode): SemanticsNode? = if (SemanticsActions.SetText in node.config) node else node.children.firstNotNullOfOrNull(::findField)
        findField(dialog())!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("lançado em duplicidade"))
        settled(activity)
        // Voiding takes two dialog steps: the reason dialog leads to a review, which a final
        // Confirmar completes.
        click(dialog(), "Revisar e confirmar")
        settled(activity)
        click(dialog(), "Confirmar")
        settled(activity)
        // The server's record for the driver must hold exactly one manual receipt, now voided.
        assertEquals("voided", repository.detail(driver).admRows("manual_receipts").single().admText("status"))
    }

    @Test
    fun theShortcutsExcluirOnAnOpenSubscriptionOffersToCancelItsPremium() {
        signedIn("assinante@exemplo.example")
        val admin = signedIn(AuthPolicy.ADMIN_EMAIL)
        backend.makeAdministrator(AuthPolicy.ADMIN_EMAIL)
        val activity = open(admin)
        settled(activity)
        click(activity, "Assinaturas")
        settled(activity)
        click(activity, "Resultados")
        settled(activity)
        click(activity, "Cadastro em confirmação")
        settled(activity)
        // The shortcut is triggered by its test tag; the dialog it opens must offer to cancel the
        // premium.
        shortcutAction(activity, "page-shortcut-r361-action-delete")
        settled(activity)
        assertTrue(texts(dialog()).toString(), "Cancelar Premium" in texts(dialog()))
    }

    @Test
    fun theOverviewAndReportCountTheStandInsCashAndTheFinanceListShowsTheReceiptOnceAsManual() {
        val store = MemoryStore()
        val paying = signedIn("pagante@exemplo.example", store)
        // Legal acceptance uses the session JSON in this account's store; checkout is refused
        // without it, as BackendAccountTest shows.
        acceptLegal(store.value!!)
        PaymentRepository(paying).run { configuration(); checkout(PaymentCheckoutRequest(UUID.randomUUID().toString(), "premium_monthly", identity().owner)) }
        backend.markPaid("pagante@exemplo.example", days = 30)
        signedIn("balcao@exemplo.example")
        val admin = signedIn(AuthPolicy.ADMIN_EMAIL)
        backend.makeAdministrator(AuthPolicy.ADMIN_EMAIL)
        val repository = AdminRepository(admin)
        val driver = repository.users("balcao").admRows("items").single().admText("user_id")
        // A basic-plan receipt of 52.00 for the second driver, recorded with an extract reference.
        repository.execute(repository.saveReceipt(null, driver, "52.00", "ted-coop-5520", "basic", "conferido no extrato"))

        // One premium order of R$ 29,90 paid and a basic receipt of R$ 52,00, both this month.
        val activity = open(admin)
        val overview = settled(activity)
        // indexOfSubList requires these eight texts to appear consecutively and in this order,
        // pairing each label with its value: 2 active clients, 1 premium, R$81,90 (29,90 plus
        // 52,00) and 2 payers.
        val figures = listOf("Clientes ativos", "2", "Premium", "1", "Resultado do mês", "R$81,90", "Pagantes no mês", "2")
        assertTrue(overview.toString(), java.util.Collections.indexOfSubList(overview, figures) >= 0)
        click(activity, "Relatórios")
        val report = settled(activity)
        assertTrue(report.toString(), "R$81,90 · 2 pagantes" in report)

        // A second workspace is opened so the finance list starts from a new screen rather than
        // from the reports page.
        val list = open(admin)
        settled(list)
        click(list, "Pagamentos")
        val finance = settled(list)
        // single requires exactly one line starting with the receipt's reference, and that line
        // must be labelled Manual.
        assertTrue(finance.toString(), "1 manual(is)" in finance && finance.single { it.startsWith("ted-coop-5520 · ") }.startsWith("ted-coop-5520 · Manual · "))

        // Each user card names the plan the report counts its driver under, after the e-mail.
        val users = userResults(admin)
        val cards = settled(users)
        // On each card, the text right after the e-mail is the plan: Premium for the paying driver
        // and Básico for the driver with the basic receipt.
        assertEquals(cards.toString(), listOf("Premium", "Básico"), listOf("pagante@exemplo.example", "balcao@exemplo.example").map { cards[cards.indexOf(it) + 1] })
        // The first card (the paid driver's) opens a file that counts its Mercado Pago order and shows it as the latest payment.
        click(users, "Cadastro em confirmação")
        val file = settled(users)
        assertTrue(file.toString(), "1 MP/manuais" in file && "Mercado Pago · Pagamento real" in file)
    }

    @Test
    fun theProviderVerificationStartsASandboxCheckoutThatStaysUnpaid() {
        val store = MemoryStore()
        val admin = signedIn(AuthPolicy.ADMIN_EMAIL, store)
        backend.makeAdministrator(AuthPolicy.ADMIN_EMAIL)
        // Legal acceptance comes before the verification, which starts a checkout.
        acceptLegal(store.value!!)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ProviderPaymentTestPanel(admin, refreshSignal = "", onAuthorizationLost = {}) }
        settle { "Verificação de pagamento" in screenTexts(activity) }
        assertTrue(clickText(activity.window.decorView, "Verificação de pagamento"))
        settle { "Iniciar verificação de 1 mês" in screenTexts(activity) }
        assertTrue(clickText(activity.window.decorView, "Iniciar verificação de 1 mês"))
        // No browser is installed here, so the run ends in its failure notice with the order tracked.
        settle { "Não foi possível concluir a verificação. Confira a situação antes de tentar novamente." in screenTexts(activity) }
        // Refreshing after the failure shows the tracked order as a monthly test checkout that is
        // ready but not paid.
        assertTrue(clickText(activity.window.decorView, "Atualizar confirmação autorizada"))
        settle { "Checkout de teste pronto para pagamento" in screenTexts(activity) }
        assertTrue(screenTexts(activity).toString(), "Premium mensal" in screenTexts(activity) && "Checkout de teste pronto para pagamento" in screenTexts(activity))
    }
}
