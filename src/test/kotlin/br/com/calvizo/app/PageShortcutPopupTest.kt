package br.com.calvizo.app

import androidx.compose.ui.semantics.SemanticsNode
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A class of its own (each class runs in its own JVM): after this run, a later Compose screen in the same JVM took no taps. */
@RunWith(RobolectricTestRunner::class)
class PageShortcutPopupTest {
    @Test
    fun theScreenShortcutOpensItsMenuAndItsCopilotActionOpensTheCopilotPage() {
        // The shortcut bubble shows while the app window has focus.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        fun tap(node: (SemanticsNode) -> Boolean) { runTasks(); windowNodes().first(node).click(); runTasks() }
        tap { it.text() == "Semáforo" }
        tap { it.text() == "Copiloto e sons" }
        assertTrue(windowNodes().none { it.tag() == "page-shortcut-r361-menu" })
        tap { it.tag() == "page-shortcut-r361-icon" }
        tap { it.tag() == "page-shortcut-r361-action-copilot" }
        val page = windowNodes()
        assertTrue(page.any { it.text() == "Estilo do copiloto" } && page.none { it.text() == "Frases por voz" })
        // The menu closes once its action ran.
        assertTrue(page.none { it.tag() == "page-shortcut-r361-menu" })
        screen.windowFocusChanged(false).pause().stop().destroy()
    }
}
