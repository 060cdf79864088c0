/*
 * Checks that AppLanguageProvider shows a catalogued phrase unchanged by default and in English
 * once the stored choice is "en". shown writes or removes ui_language in the drivemax preferences
 * on a fresh activity before setting content, so the provider reads the choice when it composes.
 */
package br.com.calvizo.app

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLanguageTest {
    private fun shown(language: String?): List<String> {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        // commit writes synchronously, so the choice is stored before the content composes.
        activity.getSharedPreferences("drivemax", Context.MODE_PRIVATE).edit()
            .apply { if (language == null) remove("ui_language") else putString("ui_language", language) }.commit()
        activity.setContent { AppLanguageProvider(activity) { Text("Lançar corrida") } }
        return screenTexts(activity)
    }

    @Test
    fun catalogedPhraseShowsInPortugueseAndInEnglishOnceChosen() {
        assertTrue(shown(null).toString(), "Lançar corrida" in shown(null))
        val english = shown("en")
        assertTrue(english.toString(), "Add ride" in english && "Lançar corrida" !in english)
    }
}
