/*
 * Renders a "Retirar" text button that removes a batch of quotes and reports the result through
 * shared state. On click it first checks every quote with canDelete, then calls onDelete on each
 * one. On success it clears the selection and sets a success message; on any failure it sets a
 * retry message. The deleting state is reset to null in both cases.
 */
package br.com.calvizo.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class PrivateTripRecordsR354RemoveConfirmButton(
    private val batch: List<PrivateTripQuote>,
    private val canDelete: (PrivateTripQuote) -> Boolean,
    private val onDelete: (PrivateTripQuote) -> Boolean,
    private val selected: MutableState<Set<String>>,
    private val message: MutableState<String>,
    private val deleting: MutableState<List<PrivateTripQuote>?>
) {
    @Composable
    operator fun invoke() {
        val onClick = remember(batch, canDelete, onDelete) {
            {
                val ok = runCatching {
                    // Every quote must be removable before any of them is removed.
                    check(batch.all(canDelete))
                    // A false from onDelete throws here and stops the loop, so quotes handled
                    // earlier stay removed while the failure message is shown.
                    batch.forEach { check(onDelete(it)) }
                    selected.value = emptySet()
                    message.value =
                        "Orçamentos retirados. Registros financeiros preservados."
                }.isSuccess
                if (!ok) {
                    message.value =
                        "Não foi possível retirar todos. Reabra a lista."
                }
                deleting.value = null
                Unit
            }
        }
        TextButton(
            onClick = onClick,
            content = { Text("Retirar") },
        )
    }
}
