/*
 * Composition locals for the menu level, which defaults to PRIMARY, and for optional chrome, which
 * defaults to null.
 */
@file:JvmName("MenuPresentationKt")

package br.com.calvizo.app

import androidx.compose.runtime.staticCompositionLocalOf

val LocalMenuLevel = staticCompositionLocalOf { MenuLevel.PRIMARY }
val LocalMenuChrome = staticCompositionLocalOf<MenuChrome?> { null }
