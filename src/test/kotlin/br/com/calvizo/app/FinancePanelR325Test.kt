package br.com.calvizo.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import br.com.calvizo.backend.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FinancePanelR325Test {
    private val backend = BackendStandIn.start()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("drivemax", Context.MODE_PRIVATE)

    @After
    fun stop() = backend.stop()

    @Test
    fun anExpenseEnteredInTheFinanceFormIsStoredAndInTheBalance() {
        val owner = signInPaidDriver(backend, context, "financas@exemplo.example")
        val activity = restoredAt("inicio", "refined_finance")
        act(activity, "Adicionar", SemanticsActions.OnClick) { it() }
        act(activity, "finance-title", SemanticsActions.SetText) { it(AnnotatedString("Combustível")) }
        act(activity, "finance-amount", SemanticsActions.SetText) { it(AnnotatedString("50,00")) }
        act(activity, "finance-save", SemanticsActions.OnClick) { it() }
        val deadline = System.currentTimeMillis() + 10_000
        while ("Saldo dos lançamentos" !in screenTexts(activity) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val texts = screenTexts(activity)
        assertTrue(texts.toString(), "Combustível" in texts && shows(texts, "Saldo dos lançamentos", DisplayAmounts.moneyCents(-5000L)))
        val stored = FinanceDocumentR325.document(prefs.getString(RefinementSettings.key(owner, "finance"), null)).getJSONArray("entries")
        assertEquals("5000", stored.getJSONObject(0).getString("amountCents"))
    }
}
