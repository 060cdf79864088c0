/*
 * Renders a fixed, stateless hint block into the caller's ColumnScope: an info-icon line tinted
 * with accent, a 7 dp gap, then a small muted note. Both colours come from the constructor.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class VideoMaxInfoPlate(private val accent: Color, private val muted: Color) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        with(columnScope) {
            VmFact(Icons.Outlined.Info, "Baixe os vídeos que deseja guardar.", accent)
            Spacer(Modifier.height(7.dp))
            // The loop-replacement rule and the 30-minute / 512 MB cap appear here only as text.
            // This class does not enforce them.
            Text("No modo em ciclo, os trechos antigos são substituídos. Sem ciclo: até 30 minutos ou 512 MB por vídeo.", color = muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
