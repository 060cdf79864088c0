/*
 * Drives MainActivity's footer navigation and Back handling, and checks the version comparison
 * that AppUpdateRules makes for the home update card.
 */
package br.com.calvizo.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnHomeAndTheFooterOpensEachPageThatBackLeaves() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = screenTexts(activity)
        assertTrue(home.toString(), "Iniciar semáforo" in home && "Carteira" in home)
        // Each footer route maps to a text that only its page shows. The home button text must
        // vanish on that page and come back after Back.
        val pages = mapOf(
            "resumo" to "Entre na sua conta para consultar o Resumo.",
            "historico" to "Valor concluído",
            "conta_menu" to "Conta e benefícios",
        )
        for ((route, shown) in pages) {
            // clickTag returns false when no node has the main-nav tag for the route, and the
            // route name is the failure message.
            assertTrue(route, clickTag(activity, "main-nav-$route"))
            val page = screenTexts(activity)
            assertTrue(page.toString(), shown in page && "Iniciar semáforo" !in page)
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(route, "Iniciar semáforo" in screenTexts(activity))
        }
    }

    @Test
    fun theHomeUpdateCardTakesAHigherReleaseAsNewerThanThisBuild() {
        // Release code 181 is one above the installed 180, and the installed name carries a
        // suffix; the test expects newerCompatible to accept the release.
        val release = AppReleaseManifest("0.16.0", 181, 26, 1_000, "a".repeat(64),
            "https://updates.example/drivemax/downloads/DriveMax_0.16.0_Android.apk")
        // The installed code and name that AppUpdateHomeCard passes.
        assertTrue(AppUpdateRules.newerCompatible(release, 180, "0.15.120-qa-r377", 35, "direct"))
    }
}
