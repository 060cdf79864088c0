package br.com.calvizo.app

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A class of its own (each class runs in its own JVM): after the screen actions' popup, later screens in the same JVM took no taps. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderDiagnosticDialogTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun tap(node: (SemanticsNode) -> Boolean) { runTasks(); windowNodes().first(node).click(); runTasks() }

    @Test
    fun theDiagnosticActionShowsTheReaderSnapshotUntilClosed() {
        app.getSharedPreferences("drivemax", 0).edit().putLong("auto_ocr_requests", 7)
            .putBoolean("auto_read_enabled", true).putBoolean("auto_read_consent", true).commit()
        // The reader reads a driver app's offer from its window text and from a screenshot of it.
        val reader = readOffer()
        val text = uberCard.joinToString("\n")
        val image = Bitmap.createBitmap(1080, 1400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val paint = Paint().apply { color = Color.BLACK; textSize = 52f; isAntiAlias = true }
        uberCard.forEachIndexed { index, line -> Canvas(image).drawText(line, 60f, 200f + index * 200f, paint) }
        val leases = OfferAccessibilityService::class.java.getDeclaredField("leases").apply { isAccessible = true }.get(reader) as OcrJobLeases
        reader.recognized(image, "com.ubercab.driver", -1, false, leases.acquire(SystemClock.elapsedRealtime())!!, SystemClock.elapsedRealtime())
        val deadline = System.currentTimeMillis() + 60_000
        while (leases.outstanding > 0 && System.currentTimeMillis() < deadline) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        // The screen actions' bubble shows while the app window has focus.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        tap { it.text() == "Semáforo" }
        tap { it.text() == "Leitura e acesso" }
        tap { it.tag() == "page-shortcut-r361-icon" }
        tap { it.tag() == "page-shortcut-r361-action-diagnostic" }
        val shown = windowNodes().mapNotNull { it.text() }
        val report = shown[shown.indexOf("Diagnóstico da leitura") + 1]
        assertTrue(report, "Capturas solicitadas: 7 · verificações reutilizadas: 0" in report.lines())
        // The reader's counts: one node of the text's characters in one Uber window, and the screenshot's OCR lines and characters (as many as tesseract reads).
        assertTrue(report, "Última árvore: 1 nós / ${text.length + 1} caracteres" in report.lines())
        assertTrue(report, "Janelas Uber/99 disponíveis na última inspeção: 1" in report.lines())
        assertTrue(report, report.lines().any { Regex(" · 5 linhas / [1-9][0-9]* caracteres · ") in it })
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
