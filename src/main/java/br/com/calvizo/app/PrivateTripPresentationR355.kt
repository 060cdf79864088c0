package br.com.calvizo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder

/**
 * Remembers a saveable state holder keyed by [owner], so each owner gets its
 * own saved presentation state.
 */
@Composable
fun rememberPrivateTripStateHolderR355(owner: String): SaveableStateHolder =
    key(owner) { rememberSaveableStateHolder() }
