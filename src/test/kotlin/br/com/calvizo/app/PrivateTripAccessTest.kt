/*
 * Checks the Sua viagem page of MainActivity for a guest and for a paid, signed-in driver. The
 * guest sees only a sign-in line, and its Entrar leads to password sign-in. For the driver, quotes
 * are filled through semantics SetText actions, saved, and then read back from
 * PrivateTripQuoteStore to see which cost per km each one carries. The test also covers reopening
 * a saved quote, editing through the shortcut menu, and the guard that keeps the page while an
 * edit is unsaved. Every step clicks a visible text or tag and then waits with settle for an
 * expected text, so the order of taps matters.
 */
package br.com.calvizo.app

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import br.com.calvizo.backend.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivateTripAccessTest {
    /**
     * A new instance per test means a backend per test. The guest test starts one too but never
     * signs in.
     */
    private val backend = BackendStandIn.start()
    private val guestLine = "Entre na sua conta para preparar seu orçamento particular."
    /**
     * This warning must appear only when leaving with an unsaved edit.
     */
    private val unsaved = "Salve ou confirme a etapa antes de sair."

    @After
    fun stop() = backend.stop()

    /** Starts the app and opens Meu trabalho → Sua viagem, waiting until the page shows this text. */
    private fun openPrivateTrip(shown: String): Activity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.HIDE_OVERLAY_WINDOWS)
        assertTrue(clickText(activity.window.decorView, "Meu trabalho"))
        assertTrue(clickText(activity.window.decorView, "Sua viagem"))
        // The caller passes the text that proves the page finished loading: guestLine for a guest,
        // "Minha agenda" for the driver.
        settle { shown in screenTexts(activity) }
        return activity
    }

    @Test
    fun aGuestOpeningSuaViagemSeesTheSignInLineThatLeadsToSignIn() {
        val activity = openPrivateTrip(guestLine)
        assertTrue(screenTexts(activity).toString(), guestLine in screenTexts(activity))
        assertTrue(clickText(activity.window.decorView, "Entrar"))
        settle { "Entrar com senha" in screenTexts(activity) }
        assertTrue(screenTexts(activity).toString(), "Entrar com senha" in screenTexts(activity))
    }

    @Test
    fun aSignedInDriverWhoseSessionIsVerifiedGetsTheWorkspaceWhereQuotesCarryOnlyTheCostTheDriverSavedAndAReopenedQuoteLeavesUnlessAnEditIsUnsaved() {
        // owner is the signed-in user id, which keys the quote store opened below.
        val owner = signInPaidDriver(backend, RuntimeEnvironment.getApplication(), "viagem@exemplo.example")
        val activity = openPrivateTrip("Minha agenda")
        val shown = screenTexts(activity)
        assertTrue(shown.toString(), "Minha agenda" in shown && guestLine !in shown)
        // The store is opened under the same user id, so quotes saved through the screen can be
        // counted and inspected here.
        val quotes = PrivateTripQuoteStore(RuntimeEnvironment.getApplication(), owner) { true }
        // Fills the five trip fields by their tags and taps save. It then waits until the store
        // holds more quotes than before and returns the newest one by createdAt.
        fun quote(): PrivateTripQuote {
            val before = quotes.all().size
            // The values use comma decimal marks as typed into the form, for example 1,5 h at rate
            // 3,10 over 40 km.
            for ((key, value) in listOf("service" to "Centro → Aeroporto", "customer" to "Ana", "totalKm" to "40", "duration" to "1,5", "rate" to "3,10")) {
                semanticsNodes(activity.window.decorView).first { it.tag() == "trip-field-$key" }
                    .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
            }
            assertTrue(clickText(activity.window.decorView, "Salvar e continuar"))
            settle { quotes.all().size > before }
            return quotes.all().maxBy { it.createdAt }
        }
        // Without a saved cost the quote keeps none; after Meu custo's cost, the next new quote carries it.
        assertEquals(null, quote().costPerKm)
        // Opened again from Início, the saved quote (here given an approved amount, so it has receipts) leaves for its records list, where a new one starts.
        assertTrue(clickTag(activity, "main-nav-inicio"))
        for (control in listOf("Meu trabalho", "Sua viagem")) assertTrue(control, clickText(activity.window.decorView, control))
        // "Aprovação" shows that the saved quote reopened at its approval step.
        settle { "Aprovação" in screenTexts(activity) }
        // An approved amount of 200 gives the quote receipts, so saving moves on to its records
        // rather than the form.
        semanticsNodes(activity.window.decorView).first { it.tag() == "trip-field-agreed" }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("200"))
        assertTrue(clickText(activity.window.decorView, "Salvar e continuar"))
        // "Percurso total" confirms that the save went through before leaving.
        settle { "Percurso total" in screenTexts(activity) }
        assertTrue(clickText(activity.window.decorView, "Minha agenda"))
        settle { "Novo" in screenTexts(activity) }
        // The edit was saved, so leaving for the agenda shows "Novo" with no unsaved warning.
        assertTrue(screenTexts(activity).toString(), "Novo" in screenTexts(activity) && unsaved !in screenTexts(activity))
        // Ticking the quote and tapping Alterar (in the menu bubble, shown while the window has focus) opens its trip form, not its receipts.
        val list = semanticsNodes(activity.window.decorView)
        // Takes the last toggleable node that comes before the quote's title in semantics order,
        // which is that row's checkbox. single() also requires exactly one stored quote at this
        // point.
        list.take(list.indexOfFirst { it.text() == quotes.all().single().title }).last { SemanticsProperties.ToggleableState in it.config }.click()
        // The Alterar action lives in the shortcut bubble, which shows while the window has focus.
        shortcutAction(activity, "page-shortcut-r361-action-agenda:1:Alterar")
        val opened = screenTexts(activity)
        // Alterar must open the trip form ("Salvar e continuar") and not the receipts ("Confirmar
        // adiantamento").
        assertTrue(opened.toString(), "Salvar e continuar" in opened && "Confirmar adiantamento" !in opened)
        assertTrue(clickText(activity.window.decorView, "Minha agenda"))
        assertTrue(clickTag(activity, "main-nav-inicio"))
        // This path reaches the known-cost form, where the first node that accepts text is the
        // cost field.
        for (control in listOf("Meu trabalho", "Meu custo e metas", "Informar custo conhecido")) assertTrue(clickText(activity.window.decorView, control))
        semanticsNodes(activity.window.decorView).first { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("0,55"))
        assertTrue(clickText(activity.window.decorView, "Revisar e usar este custo"))
        // windowNodes() searches every window, and the last "Confirmar" is taken.
        windowNodes().last { it.text() == "Confirmar" }.click()
        assertTrue(clickTag(activity, "main-nav-inicio"))
        for (control in listOf("Meu trabalho", "Sua viagem")) assertTrue(control, clickText(activity.window.decorView, control))
        settle { "Novo" in screenTexts(activity) }
        assertTrue(clickText(activity.window.decorView, "Novo"))
        // A new quote made after the cost was confirmed must carry 0.55 per km, within 1e-6.
        assertEquals(0.55, quote().costPerKm!!, 1e-6)
        // An edit left unsaved keeps the page.
        semanticsNodes(activity.window.decorView).first { it.tag() == "trip-field-agreed" }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("200"))
        // Leaving with the approved amount still unsaved must keep the page and show the warning.
        assertTrue(clickText(activity.window.decorView, "Minha agenda"))
        assertTrue(screenTexts(activity).toString(), unsaved in screenTexts(activity))
    }
}
