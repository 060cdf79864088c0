/*
 * Renders one capture record as a card. The card holds a selection checkbox with a timestamp label
 * and a counted marker, a thumbnail, the source-app name beside an open-image button, and a
 * warning when the record lacks a verifiable financial link. Selection is shared through
 * selectedState, a set of ids in which each card adds or removes only its own id. The message
 * state is handed to openImage unchanged. The decision id is checked against load.hashes.
 */
package br.com.calvizo.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter

/**
 * Holds the inputs for one card, and invoke draws it from a composable context inside a
 * ColumnScope.
 */
class CaptureCataloguePanelColumnContent(
    private val record: OfferCaptureRecord,
    private val owner: String,
    private val load: CaptureCatalogueLoad,
    private val id: String,
    private val selectedState: MutableState<Set<String>>,
    private val stamp: DateTimeFormatter,
    private val counted: Set<String>,
    private val context: Context,
    private val messageState: MutableState<String?>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) = with(columnScope) {
        Column(Modifier.padding(10.dp), Arrangement.spacedBy(6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Builds a new set instead of mutating the old one, so the state holder receives a
                // new value and recomposes. For example, checking id b with {a} selected gives {a,
                // b}, while unchecking an absent id leaves the set unchanged.
                Checkbox(
                    checked = selectedState.value.contains(id),
                    onCheckedChange = { checked ->
                        val current = selectedState.value
                        selectedState.value = if (checked) current + id else current - id
                    }
                )
                // Weight 1f lets the label take the remaining row width, which pushes the counted
                // icon to the end.
                Text(
                    label(stamp, record),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall
                )
                if (isCounted(counted, record)) {
                    Icon(Icons.Default.CheckCircle, "Contabilizado", tint = Color(0xFF1976D2))
                }
            }
            CaptureCatalogueThumbnail(
                record,
                owner
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Any package other than the Uber driver app, including an unknown one, is
                // labelled 99.
                Text(
                    if (record.pkg == "com.ubercab.driver") "Uber" else "99",
                    style = MaterialTheme.typography.labelLarge
                )
                TextButton(
                    onClick = {
                        openImage(
                            owner,
                            context,
                            messageState,
                            record
                        )
                    }
                ) {
                    CaptureOpenImageLabel()
                }
            }
            // Warn when the capture cannot be tied to a verified financial record
            if (
                record.captureId == null ||
                record.decisionId == null ||
                record.decisionId !in load.hashes
            ) {
                // Shown if either id is null, or if decisionId is present but not found in
                // load.hashes.
                Text(
                    "Sem vínculo financeiro verificável. Consulte esta corrida no Histórico.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * A plain text label for the open-image button.
 */
@Composable
private fun CaptureOpenImageLabel() = Text("Abrir imagem")
