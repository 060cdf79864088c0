/*
 * Drives the wallet page (historico) of MainActivity for a driver signed in through
 * BackendStandIn. A ride is typed by hand into fields tagged manual-ride-0 to manual-ride-4, and
 * the test checks both the on-screen evaluation and what TripAccountingStore keeps for the owner.
 * Every tap and text entry is wrapped in runTasks calls and searched through windowNodes, so
 * sheets and dialogs above the activity can be reached. A ride stays uncosted until a cost is
 * saved under Meu custo, and saved bands regrade later rides. A ride already recorded by the
 * reader can be counted as accepted from the decisions page.
 */
package br.com.calvizo.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import br.com.calvizo.backend.BackendStandIn
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The wallet's ways into manual ride entry (lancamento) and into the decisions page (decisoes). */
@RunWith(RobolectricTestRunner::class)
class ManualRideEntryTest {
    private val backend = BackendStandIn.start()
    private val app: Context = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("drivemax", Context.MODE_PRIVATE)

    @After
    fun stop() = backend.stop()

    /**
     * Collections.indexOfSubList needs the strings as a consecutive run, so a label must be
     * followed directly by its value. For example, [Avaliação, BOA] matches only when BOA is the
     * next text after Avaliação.
     */
    private fun shows(texts: List<String>, vararg run: String) = Collections.indexOfSubList(texts, run.toList()) >= 0

    /**
     * Tasks run before the search so the target is on screen, and again after the click so its
     * effects are shown. first throws if no node holds the text.
     */
    private fun tap(text: String) { runTasks(); windowNodes().first { it.text() == text }.click(); runTasks() }

    /**
     * Each value goes to the field tagged with its index, so the list order is the field order:
     * fare, pickup km, ride km, pickup min, ride min.
     */
    private fun type(values: List<String>) = values.forEachIndexed { index, value ->
        runTasks()
        windowNodes().first { it.tag() == "manual-ride-$index" }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    }

    @Test
    fun aRideTypedFromTheWalletIsEvaluatedRecordedAndInTheWalletsTotalsAndABadValueIsRefused() {
        val owner = signInPaidDriver(backend, app, "lancamento@example.com")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(clickTag(activity, "main-nav-historico"))
        tap("Registrar corrida")
        // Confirming with every field empty must show the invalid-offer message.
        tap("Confirmar e registrar")
        assertTrue(windowNodes().any { it.text() == "Oferta inválida." })
        // A value that isn't a number is refused too, though the others make a ride.
        type(listOf("25,50", "2", "8", "5", "quinze"))
        // The entry with quinze in the last field must be refused with the same message.
        tap("Confirmar e registrar")
        assertTrue(windowNodes().any { it.text() == "Oferta inválida." })
        // Neither refusal may leave a ride in the ledger history.
        assertTrue(TripAccountingStore.load(prefs, owner).history.isEmpty())

        type(listOf("25,50", "2", "8", "5", "15"))
        runTasks()
        val evaluated = windowNodes().mapNotNull { it.text() }
        // A Repasse por km of 2.55 is the fare of 25.50 spread over 2 + 8 = 10 km.
        assertTrue(evaluated.toString(), shows(evaluated, "Avaliação", "BOA") && shows(evaluated, "Repasse por km", DisplayAmounts.money(2.55)))
        tap("Confirmar e registrar")
        // The wallet reads the ledger again once the ride is recorded.
        settle { shows(screenTexts(activity), "Valor concluído", DisplayAmounts.money(25.5)) }
        val wallet = screenTexts(activity)
        assertTrue(wallet.toString(), "Corrida registrada." in wallet && shows(wallet, "Valor concluído", DisplayAmounts.money(25.5)))
        val ride = TripAccountingStore.load(prefs, owner).history.single()
        // The totals add the pickup and ride parts: 2 + 8 = 10 km and 5 + 15 = 20 min.
        assertEquals(listOf(25.5, 10.0, 20.0), listOf(ride.fare, ride.totalKm, ride.totalMin))
    }

    @Test
    fun aDriverWithoutACostGetsNoCostOrNetUntilTheCostSavedInMeuCustoIsUsedAndTheSavedBandsGradeTheRide() {
        val owner = signInPaidDriver(backend, app, "semcusto@example.com")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Opens the wallet and types a ride of 25.40 over 2.1 + 9.8 = 11.9 km. It captures the
        // screen texts before confirming, so the evaluation can be checked afterwards.
        fun ride(): List<String> {
            assertTrue(clickTag(activity, "main-nav-historico"))
            tap("Registrar corrida")
            type(listOf("25,40", "2,1", "9,8", "5", "18"))
            runTasks()
            return windowNodes().mapNotNull { it.text() }.also { tap("Confirmar e registrar") }
        }
        val uncosted = ride()
        // With no cost saved, the estimated net shows as not informed.
        assertTrue(uncosted.toString(), shows(uncosted, "Líquido estimado", "Não informado"))
        settle { "Corrida registrada." in screenTexts(activity) }
        assertTrue(screenTexts(activity).toString(), shows(screenTexts(activity), "Custo previsto", "Não informado"))
        // This first ride must keep costConfigured false, because history.single {
        // it.costConfigured } further down relies on only the later ride having it.
        assertEquals(false, TripAccountingStore.load(prefs, owner).history.single().costConfigured)

        assertTrue(clickTag(activity, "main-nav-inicio"))
        tap("Meu trabalho")
        tap("Meu custo e metas")
        tap("Informar custo conhecido")
        // The first editable node on the cost page receives 0,68 as the known cost per km.
        windowNodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("0,68"))
        tap("Revisar e usar este custo")
        tap("Confirmar")
        val costed = ride()
        // The net is the fare less 0.68 per km over 11.9 km: 25.40 − 8.092 = 17.308.
        assertTrue(costed.toString(), shows(costed, "Líquido estimado", DisplayAmounts.money(25.4 - 0.68 * 11.9)))
        settle { TripAccountingStore.load(prefs, owner).history.size == 2 }
        val second = TripAccountingStore.load(prefs, owner).history.single { it.costConfigured }
        assertEquals(0.68 * 11.9, second.estimatedCost, 1e-4)

        // Green from R$ 2,50/km saved in Faixas e limites grades the same ride (R$ 2,13/km) as the reader does.
        assertTrue(clickTag(activity, "main-nav-inicio"))
        tap("Semáforo")
        tap("Faixas e limites")
        tap("Valor por km")
        val page = windowNodes()
        // Among the nodes that come before the green-threshold label, the last editable one is
        // taken as that threshold's field. This depends on the field preceding its label in page
        // order.
        page.take(page.indexOfFirst { it.text() == "Verde a partir de · R$/km" }).last { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("2,50"))
        tap("Salvar")
        assertTrue(shows(ride(), "Avaliação", "ATENÇÃO"))
        settle { TripAccountingStore.load(prefs, owner).history.size == 3 }
        // Only this third ride is expected to carry ATENÇÃO, because the two earlier rides were
        // graded before the bands changed.
        assertEquals(1, TripAccountingStore.load(prefs, owner).history.count { it.grade == "ATENÇÃO" })

        // The app opened again shows the known cost as it was typed.
        val reopened = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        for (control in listOf("Meu trabalho", "Meu custo e metas", "Informar custo conhecido")) assertTrue(clickText(reopened, control))
        // The first node with editable text is the cost field reopened from storage.
        val field = semanticsNodes(reopened).firstNotNullOf { it.config.getOrNull(SemanticsProperties.EditableText) }
        assertEquals("R$ 0,68", field.text)
    }

    @Test
    fun theWalletOpensTheDecisionsPageWhereAReadOfferIsRecordedAsAccepted() {
        // The reader flags must be committed before readOffer, because it checks them at read
        // time.
        prefs.edit().putBoolean("auto_read_enabled", true).putBoolean("auto_read_consent", true).commit()
        readOffer()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(clickTag(activity, "main-nav-historico"))
        tap("Consultar ofertas aceitas e recusadas")
        tap("Mais")
        tap("Selecionar todas")
        tap("Mais")
        tap("Contabilizar seleção")
        tap("Contabilizar aceites")
        tap("Confirmar")
        val texts = windowNodes().mapNotNull { it.text() }
        assertTrue(texts.toString(), "1 oferta(s) contabilizada(s) como aceita(s), sem confirmar recebimento." in texts)
        // This test signs no driver in, so the ledger is loaded with a null owner. 18.5 is the
        // fare on the card that readOffer feeds in.
        assertEquals(18.5, TripAccountingStore.load(prefs, null).pending.single().ride.fare, 1e-9)
    }
}
