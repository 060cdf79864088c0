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
        assertTrue(clickTag(activity, "main-nav-conta_menu"))
        val user = screenTexts(activity)
        assertTrue(user.toString(), "Conta e benefícios" in user && "Iniciar semáforo" !in user)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(screenTexts(activity).toString(), "Iniciar semáforo" in screenTexts(activity))
    }
}
