/*
 * Builds Custom Tabs intents pinned to a given browser package, and a chooser that offers one such
 * intent for each distinct browser.
 */
package br.com.calvizo.app

import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsSession

internal object CheckoutBrowserIntents {
    fun customTab(
        url: String,
        browser: String,
        session: CustomTabsSession? = null,
        newTask: Boolean = false
    ): CustomTabsIntent {
        require(browser.isNotBlank())
        val intent = CustomTabsIntent.Builder(session)
            .setShowTitle(true)
            .setSendToExternalDefaultHandlerEnabled(false)
            .build()
        // Setting the package stops the URL from resolving to another app; the builder also turns
        // off hand-off to an external default handler.
        intent.intent.setPackage(browser)
        intent.intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.intent.data = Uri.parse(url)
        if (newTask) intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }

    @Suppress("DEPRECATION")
    fun chooser(
        url: String,
        browsers: List<String>,
        newTask: Boolean
    ): Intent {
        require(browsers.isNotEmpty() && browsers.all { it.isNotBlank() })
        // Duplicates are dropped first, so ["a","a","b"] yields two intents: the first becomes the
        // chooser target and the rest go in EXTRA_INITIAL_INTENTS.
        val initial = browsers.distinct().map { browser ->
            customTab(url, browser, newTask = newTask).intent
        }
        return Intent.createChooser(initial.first(), null).putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            initial.drop(1).toTypedArray()
        ).apply { if (newTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
    }
}
