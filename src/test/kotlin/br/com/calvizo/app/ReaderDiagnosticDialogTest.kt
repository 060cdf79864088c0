package br.com.calvizo.app

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A class of its own (each class runs in its own JVM): after the screen actions' popup, later screens in the same JVM took no taps. */
@RunWith(RobolectricTestRunner::class)
class ReaderDiagnosticDialogTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun tap(node: (SemanticsNode) -> Boolean) { runTasks(); windowNodes().first(node).click(); runTasks() }

    @Test
    fun theDiagnosticActionShowsTheReaderSnapshotUntilClosed() {
        app.getSharedPreferences("drivemax", 0).edit().putLong("auto_ocr_requests", 7).commit()
        // The screen actions' bubble shows while the app window has focus.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        tap { it.text() == "Semáforo" }
        tap { it.text() == "Leitura e acesso" }
        tap { it.tag() == "page-shortcut-r361-icon" }
        tap { it.tag() == "page-shortcut-r361-action-diagnostic" }
        val shown = windowNodes().mapNotNull { it.text() }
        val report = shown[shown.indexOf("Diagnóstico da leitura") + 1]
        assertTrue(report, "Capturas solicitadas: 7 · verificações reutilizadas: 0" in report.lines())
        fun state(text: String) = text.lines().filterNot { it.startsWith("Gerado em") }.take(14)
        assertEquals(state(ReaderDiagnostics.snapshot(app)), state(report))
        // The help's "Copiar ou Compartilhar diagnóstico": the report goes to the clipboard and to Android's share sheet.
        tap { it.text() == "Copiar diagnóstico" }
        assertEquals(report, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
        tap { it.text() == "Compartilhar diagnóstico" }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(report, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        tap { it.text() == "Fechar" }
        assertTrue(windowNodes().none { it.text() == "Diagnóstico da leitura" })
        screen.windowFocusChanged(false).pause().stop().destroy()
    }
}
