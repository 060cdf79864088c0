/*
 * Draws one locally saved recording as a card row: a selection checkbox beside the file name, the
 * file size in megabytes, and buttons to export or delete the segment. Every interactive control
 * is disabled while busy is true. All actions go out through the constructor callbacks, so the
 * caller owns the selection and file state.
 */
package br.com.calvizo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.io.File

class RecordingRowContent(
    private val file: File,
    private val onExport: () -> Unit,
    private val busy: Boolean,
    private val onDelete: () -> Unit,
    private val selectLabel: String,
    private val selected: Boolean,
    private val onSelected: (Boolean) -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = selected,
                    onCheckedChange = onSelected,
                    modifier = Modifier.semantics { contentDescription = selectLabel },
                    enabled = !busy,
                )
                // Weight 1f lets the name take whatever width the row has left after the checkbox.
                RawValueLineR349(
                    file.name,
                    Modifier.weight(1f),
                    MaterialTheme.typography.bodyMedium,
                )
            }
            // Integer division truncates twice, so a 1,572,864-byte file shows as 1 MB and
            // anything under 1,048,576 bytes shows 0 MB; length() is read again on every
            // recomposition.
            Text(
                "${file.length() / 1024 / 1024} MB · salvo localmente",
                style = MaterialTheme.typography.bodySmall,
            )
            DriveMaxOutlinedButton(onExport, enabled = !busy) {
                Text("Exportar segmento")
            }
            TextButton(onDelete, enabled = !busy) { Text("Excluir segmento") }
        }
    }
}
