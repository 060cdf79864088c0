package br.com.calvizo.app

import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The reading and access page (Semáforo → Leitura e acesso): its floating shortcut switch and essential permissions. */
@RunWith(RobolectricTestRunner::class)
class ReadingAccessPageTest {
    /**
     * Started for each test instance and stopped in stop after each test.
     */
    private val backend = BackendStandIn.start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the main looper's shadow again.
     */
    private val main get() = shadowOf(Looper.getMainLooper())

    @After
    fun stop() = backend.stop()

    /**
     * Runs pending tasks instead of idling, because a showing popup keeps the looper from ever
     * going idle. It clicks the first matching node across every window, popups included, then
     * runs tasks again so the click's effects appear.
     */
    private fun tap(node: (SemanticsNode) -> Boolean) { runTasks(); windowNodes().first(node).click(); runTasks() }

    @Test
    fun theFloatingShortcutSwitchShowsTheHubAndEachEssentialPermissionOpensItsAndroidSetting() {
        signInPaidDriver(backend, app, "atalho@exemplo.example")
        // With overlays allowed, the "Sobreposição" status below reads "Ativo" and the hub can add
        // its window.
        ShadowSettings.setCanDrawOverlays(true)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        tap { it.text() == "Semáforo" }
        tap { it.text() == "Leitura e acesso" }
        val page = windowNodes()
        // Takes the first toggleable node after the switch's title rather than the page's first
        // toggle; click() falls back to a clickable child or parent.
        page.drop(page.indexOfFirst { it.text() == "Atalho flutuante DriveMax" }).first { SemanticsProperties.ToggleableState in it.config }.click()
        main.idle()
        assertTrue(DriveMaxFloatingHubSettings.enabled(app))
        // The intent is kept as hub, because it is reused later to build the service.
        val hub = shadowOf(app).nextStartedService
        assertEquals(OfferOverlayService.FLOATING_HUB, hub.action)

        // Each essential permission shows whether Android grants it: the overlay is granted here, screen reading isn't.
        val section = windowNodes().mapNotNull { it.text() }.dropWhile { it != "Permissões essenciais" }
        // Texts are flattened in tree order, so each status sits at its name's index + 1.
        // dropWhile limits the list to the section that starts at the heading.
        assertEquals("Pendente", section[section.indexOf("Leitura de tela") + 1])
        assertEquals("Ativo", section[section.indexOf("Sobreposição") + 1])
        val settings = listOf(
            "Ativar leitura de tela" to Settings.ACTION_ACCESSIBILITY_SETTINGS,
            "Abrir configurações de sobreposição" to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            "Abrir configurações" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "Abrir otimização de bateria" to Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
        )
        for ((button, action) in settings) {
            tap { it.text() == button }
            // Each tap consumes exactly one started activity, so the action checked belongs to
            // this button. The button text serves as the failure message.
            assertEquals(button, action, shadowOf(app).nextStartedActivity?.action)
        }

        // The hub waits while DriveMax itself is on screen and shows once the driver leaves it.
        val service = Robolectric.buildService(OfferOverlayService::class.java, hub).create().startCommand(0, 1).get()
        main.idle()
        // Pausing and stopping the activity stands for the driver leaving DriveMax.
        screen.pause().stop()
        main.idle()
        // These are the views added to the window manager; they are printed if the assertion
        // fails.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        assertTrue(windows.toString(), windows.any { it is DriveMaxFloatingBrandView })

        // Switched off again, with neither reading nor the camera shortcut in it, the service ends (and its notification).
        screen.start().resume()
        windowNodes().let { back -> back.drop(back.indexOfFirst { it.text() == "Atalho flutuante DriveMax" }).first { SemanticsProperties.ToggleableState in it.config }.click() }
        main.idle()
        // isStoppedBySelf is true only if the service called stopSelf.
        assertTrue(!DriveMaxFloatingHubSettings.enabled(app) && shadowOf(service).isStoppedBySelf)
    }
}
