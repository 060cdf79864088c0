package br.com.calvizo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// Outward time field; the value change callback is remembered per state holder.
internal fun PrivateTripOutwardNumber(outward: MutableState<String>): @Composable (Modifier) -> Unit = { m ->
    PrivateTripNumber(
        label = "Ida · min",
        value = outward.value,
        modifier = m,
        placeholder = "Busca + viagem",
        onValueChange = remember(outward) { { it: String -> outward.value = it } }
    )
}
