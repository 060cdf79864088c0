package br.com.calvizo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// Ride distance field; the value change callback is remembered per state holder.
internal fun PrivateTripRideNumber(ride: MutableState<String>): @Composable (Modifier) -> Unit = { m ->
    PrivateTripNumber(
        label = "Viagem · km",
        value = ride.value,
        modifier = m,
        onValueChange = remember(ride) { { it: String -> ride.value = it } }
    )
}
