/*
 * Composition local for an optional String callback, defaulting to null.
 */
package br.com.calvizo.app

import androidx.compose.runtime.staticCompositionLocalOf

val LocalPageShortcutNavigationR361 = staticCompositionLocalOf<((String) -> Unit)?> { null }
