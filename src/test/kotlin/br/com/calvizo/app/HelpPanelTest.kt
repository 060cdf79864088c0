/*
 * Renders HelpPanel inside AppLanguageProvider in a bare ComponentActivity, with the stored
 * ui_language set first to English and then to Portuguese. It checks that the shown headings
 * follow that choice.
 */
package br.com.calvizo.app

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpPanelTest {
    private fun shown(language: String): List<String> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // commit writes the language synchronously, so it is stored before setContent composes the
        // provider that reads it.
        activity.getSharedPreferences("drivemax", Context.MODE_PRIVATE).edit().putString("ui_language", language).commit()
        activity.setContent { AppLanguageProvider(activity) { Column { HelpPanel(false, {}, {}) } } }
        return screenTexts(activity)
    }

    @Test
    fun helpShowsInEnglishWhenChosen() {
        // The English pass also requires the Portuguese heading to be absent, so a screen that
        // mixes both languages fails.
        val english = shown("en")
        assertTrue(english.toString(), "Help guide" in english && "1. Getting started and navigation" in english && "Licenses" in english)
        assertTrue(english.toString(), "1. Primeiros passos e navegação" !in english)
        val portuguese = shown("pt")
        assertTrue(portuguese.toString(), "Manual de ajuda" in portuguese && "1. Primeiros passos e navegação" in portuguese)
    }
}
