/*
 * Renders the detailed part of a private-trip form inside a caller's Column: pickup distance,
 * waiting time, an empty-return toggle and, only while that toggle is on, return distance and
 * time. Each field reads its MutableState and writes edits straight back through its callback, so
 * the state owner sees every change and Compose redraws this section from it. Values stay raw
 * strings, with no parsing or checks here.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Keeps no state of its own; the five states belong to the caller, which must keep them for edits
 * to persist.
 */
class PrivateTripDetailedFields(
    private val pickup: MutableState<String>,
    private val waiting: MutableState<String>,
    private val returnDistance: MutableState<String>,
    private val returning: MutableState<String>,
    private val emptyReturn: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        PrivateTripNumber("Busca · km", pickup.value, supportingText = "Até o embarque") { pickup.value = it }
        PrivateTripNumber("Espera · min", waiting.value) { waiting.value = it }
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label column the leftover width, pinning the Switch to the
            // row's end.
            Column(Modifier.weight(1f)) {
                Text("Retorno vazio", style = MaterialTheme.typography.titleSmall)
                Text(
                    "Inclui a volta no cálculo",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Switch(emptyReturn.value, onCheckedChange = { emptyReturn.value = it })
        }
        // Turning the toggle off only hides the return fields; their strings are kept and show
        // again when it is turned back on.
        if (emptyReturn.value) {
            PrivateTripNumber(
                "Retorno · km",
                returnDistance.value,
                supportingText = "Opcional: vazio usa a distância da viagem",
            ) { returnDistance.value = it }
            PrivateTripNumber(
                "Retorno · min",
                returning.value,
                supportingText = "Opcional: vazio usa o tempo de ida",
            ) { returning.value = it }
            Text(
                "Distância vazia: estimamos o retorno igual à distância da viagem, sem incluir a busca. Tempo vazio: estimamos igual ao tempo de busca + viagem. Informe os valores conhecidos para substituir essas hipóteses.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
