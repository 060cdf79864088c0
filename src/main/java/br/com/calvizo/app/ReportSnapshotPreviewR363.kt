/*
 * Loads a report snapshot on the IO dispatcher for the given request, then shows the full preview
 * once a document exists, or a dialog with a spinner or error text until then. Both state fields
 * and the effect are keyed on the request, so a new request clears them and restarts the load. The
 * allowed() check runs before loading and again after it.
 */
package br.com.calvizo.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun ReportSnapshotPreviewR363(
    request: ReportRequestR363,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    // Null means the load is still running or has failed.
    var document by remember(request) {
        mutableStateOf<ReportDocumentR363?>(null)
    }
    var error by remember(request) { mutableStateOf(false) }

    LaunchedEffect(request) {
        // Cancellation is propagated; any other failure is kept as a failed result.
        val result = try {
            Result.success(
                withContext(Dispatchers.IO) {
                    // A false result throws IllegalStateException, which the generic catch turns
                    // into a failure.
                    check(request.allowed())
                    val snapshot = ReportDataSourceR363.load(
                        context = context,
                        owner = request.owner,
                        range = request.range,
                        provider = request.provider,
                        event = request.event,
                        allowed = request.allowed
                    )
                    ReportPresentationR363.financial(snapshot, request.kind)
                }
            )
        } catch (e: CancellationException) {
            // Rethrowing lets the effect stop when the request changes, instead of marking a stale
            // request as failed.
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // This is checked again because allowed() may change during the IO work; if it fails,
        // document keeps its current value.
        if (request.allowed()) {
            document = result.getOrNull()
        }
        // This is true when the load failed or when it is no longer allowed, even if the load
        // succeeded.
        error = result.isFailure || !request.allowed()
    }

    val loaded = document
    if (loaded != null) {
        ReportPreviewR363(
            owner = request.owner,
            document = loaded,
            allowed = request.allowed,
            initialAction = request.initialAction,
            onClose = onClose
        )
        // This skips the dialog once a document is present.
        return
    }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Fechar") } },
        title = { Text(request.kind.title) },
        text = {
            if (error) {
                Text(
                    "Não foi possível conferir esta seleção. " +
                        "Os registros foram preservados."
                )
            } else {
                // The spinner shows while there is neither a document nor an error.
                CircularProgressIndicator()
            }
        }
    )
}
