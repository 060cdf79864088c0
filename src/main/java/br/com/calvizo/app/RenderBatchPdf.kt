/*
 * Renders a capture batch as a PDF at the chosen URI and returns the page ranges from the document
 * writer.
 */
package br.com.calvizo.app

import android.content.Context
import android.net.Uri
import android.print.PageRange

/**
 * The checks run before the destination is opened in "w" mode, a null stream throws, and use
 * closes the stream even when writing fails.
 */
internal fun renderBatchPdf(batch: CaptureExport, context: Context, uri: Uri): Array<PageRange> { check(batch.allowed() && DriverHistoryStore.ownerUnchanged(batch.owner)); return (context.contentResolver.openOutputStream(uri, "w") ?: throw IllegalStateException("Destino indisponível")).use { OfferCaptureDocuments.pdf(context, batch.owner, batch.rows, it, allowed = batch.allowed) } }
