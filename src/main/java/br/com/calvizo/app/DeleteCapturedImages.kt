package br.com.calvizo.app

import android.content.Context
import android.net.Uri

/** Apaga as imagens do lote, conferindo a sessão antes de cada exclusão. */
suspend fun deleteCapturedImages(batch: CaptureExport, context: Context) {
    batch.rows.forEach { image ->
        val freshOwner = batch.allowed() && DriverHistoryStore.ownerUnchanged(batch.owner)
        // A session change mid-batch throws here, so earlier images stay deleted and later ones
        // are kept.
        check(freshOwner) { "Check failed." }
        context.contentResolver.delete(Uri.parse(image.uri), null, null)
    }
}
