/*
 * Ties menu expansion to the shared collapse registry and the lifecycle, and keeps the saved state
 * of expanded content across closings. rememberCollapsedMenu returns a flag that resets to false
 * on a registry collapse, on ON_STOP, or when the menu leaves composition.
 * PreservedCollapsedContent composes its content only while that flag is true. Both are keyed on
 * LocalMenuOwner, so a new owner starts with fresh state.
 */
@file:JvmName("MenuCollapseStateKt")

package br.com.calvizo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Null when no provider is installed, and registration is then skipped.
 */
val LocalMenuCollapseRegistry = staticCompositionLocalOf<MenuCollapseRegistry?> { null }
val LocalMenuOwner = staticCompositionLocalOf<String?> { null }

/** Estado de expansão que se fecha ao parar o ciclo de vida ou quando o registro colapsa todos os menus. */
@Composable
fun rememberCollapsedMenu(vararg keys: Any?): MutableState<Boolean> {
    val owner = LocalMenuOwner.current
    val expanded = remember(*keys, owner) { mutableStateOf(false) }
    val registry = LocalMenuCollapseRegistry.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Restarts when the state object, registry or lifecycle changes, disposing the old
    // registration and observer before adding new ones.
    DisposableEffect(expanded, registry, lifecycle) {
        val remove = registry?.register { expanded.value = false }
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) expanded.value = false
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            remove?.invoke()
            // Closing here also forces the menu shut each time the effect restarts.
            expanded.value = false
        }
    }
    return expanded
}

@Composable
fun PreservedCollapsedContent(
    id: String,
    expanded: Boolean,
    content: @Composable () -> Unit
) {
    val owner = LocalMenuOwner.current
    key(id, owner) {
        val saveableStateHolder = rememberSaveableStateHolder()
        if (expanded) {
            // The holder saves this subtree's state when expanded turns false and restores it when
            // the menu reopens.
            saveableStateHolder.SaveableStateProvider(key = "content", content = content)
        }
    }
}
