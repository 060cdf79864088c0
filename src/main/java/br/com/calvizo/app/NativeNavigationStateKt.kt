/*
 * Exposes the nullable back registry to composition, defaulting to none.
 */
@file:JvmName("NativeNavigationStateKt")

package br.com.calvizo.app

import androidx.compose.runtime.staticCompositionLocalOf

val LocalNativeBackRegistry = staticCompositionLocalOf<NativeBackRegistry?> { null }
