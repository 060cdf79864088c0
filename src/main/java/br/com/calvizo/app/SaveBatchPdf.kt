/*
 * Renders the PDF on the IO dispatcher while the busy flag is set, then reports success or failure
 * to the user as a message.
 */
package br.com.calvizo.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Any throwable from rendering, such as a failed owner check or a missing stream, becomes the
 * warning text, and busy is cleared afterwards either way.
 */
internal suspend fun saveBatchPdf(busy: MutableState<Boolean>, batch: CaptureExport, context: Context, uri: Uri, message: MutableState<String?>) { busy.value = true; message.value = runCatching { withContext(Dispatchers.IO) { renderBatchPdf(batch, context, uri) }; "Seleção salva no local escolhido." }.getOrDefault("Não foi possível concluir o PDF. Confira o destino antes de usar o arquivo."); busy.value = false }
