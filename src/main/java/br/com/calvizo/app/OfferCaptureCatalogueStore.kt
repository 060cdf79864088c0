/*
 * Appends offer capture records as one JSON line each to a file per owner scope, marks removed
 * images with marker files, and reads back the newest lines for display. Both record and
 * markRemoved check the allowed() gate and DriverHistoryStore.ownerUnchanged before and again
 * after creating the directory, and on success store a System.nanoTime stamp under CHANGED in the
 * "drivemax" preferences. load reads only the file's tail and hides rows whose image has a removal
 * marker. Every public method is synchronized on the object, so appends, markers and reads in this
 * process never interleave.
 */
package br.com.calvizo.app

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import org.json.JSONObject

object OfferCaptureCatalogueStore {
    const val CHANGED = "offer_capture_catalogue_changed"
    /**
     * load keeps at most this many of the newest entries, null slots included; reading a 501st
     * line drops the oldest and marks the snapshot partial.
     */
    private const val DISPLAY_LIMIT = 500
    private const val TAIL_BYTES = 1_048_576L

    private fun file(context: Context, scope: String) = File(context.filesDir, "offer_capture_catalogue/$scope.jsonl")

    @Synchronized
    fun record(
        context: Context,
        observation: OfferCaptureObservation,
        token: Long,
        pkg: String,
        uri: String,
        allowed: () -> Boolean,
        captureId: String? = null
    ): Boolean {
        // With no scope there is no file to name, so nothing is written.
        val scope = OfferCaptureGroupingRules.ownerScope(observation.owner) ?: return false
        if (!allowed() || !DriverHistoryStore.ownerUnchanged(observation.owner) || !OfferCaptureGroupingRules.localImage(uri)) return false
        val o = observation.offer
        val content = OfferCaptureContent(
            o.fare, o.pickupKm, o.pickupMin, o.rideKm, o.rideMin, o.pickupAddress, o.destinationAddress,
            o.paymentMethod, o.passengerRating, o.passengerTrips, o.stops
        )
        // The semantic key is derived from the content built above, so it reflects the same offer
        // fields that are stored.
        val row = OfferCaptureRecord(
            token,
            scope,
            pkg,
            observation.session,
            observation.generation,
            observation.window,
            observation.capturedAt,
            observation.elapsed,
            OfferCaptureGroupingRules.semanticKey(content),
            uri,
            content,
            captureId,
            // Only keep a decision id that belongs to this package and token
            observation.decisionId?.takeIf { it == "$pkg:$token" }
        )
        if (!OfferCaptureGroupingRules.valid(row)) return false
        val json = OfferCaptureRecordCodec.encode(row)
        val target = file(context, scope)
        // Throws IllegalStateException if the directory neither exists nor can be created.
        check(target.parentFile?.isDirectory == true || target.parentFile?.mkdirs() == true)
        // The gate runs again right before the append, so a change during the work above still
        // stops the write.
        if (!allowed() || !DriverHistoryStore.ownerUnchanged(observation.owner)) return false
        // A previous write may have been cut off before its newline
        val needsBreak = target.isFile && target.length() > 0L && RandomAccessFile(target, "r").use {
            it.seek(it.length() - 1L); it.read() != '\n'.code
        }
        FileOutputStream(target, true).use {
            // Without this newline the new record would be glued onto the cut-off line and both
            // would fail to parse.
            if (needsBreak) it.write('\n'.code)
            it.write("$json\n".toByteArray(Charsets.UTF_8))
            it.fd.sync()
        }
        // The stamp changes on each successful write; nanoTime is monotonic, not wall-clock time.
        context.getSharedPreferences("drivemax", 0).edit().putLong(CHANGED, System.nanoTime()).apply()
        return true
    }

    /**
     * load treats any existing file at this path as removing every row with that uri.
     */
    private fun removedFile(context: Context, scope: String, uri: String) =
        File(context.filesDir, "offer_capture_removed/$scope/${OfferCaptureGroupingRules.ownerScope(uri)}")

    @Synchronized
    fun markRemoved(context: Context, owner: String?, row: OfferCaptureRecord, allowed: () -> Boolean): Boolean {
        val scope = OfferCaptureGroupingRules.ownerScope(owner) ?: return false
        if (scope != row.ownerScope || !allowed() || !DriverHistoryStore.ownerUnchanged(owner) || !OfferCaptureGroupingRules.valid(row)) return false
        val f = removedFile(context, scope, row.uri)
        check(f.parentFile?.isDirectory == true || f.parentFile?.mkdirs() == true)
        if (!allowed() || !DriverHistoryStore.ownerUnchanged(owner)) return false
        // Only the file's existence matters to load; the single byte is never read back.
        FileOutputStream(f).use { it.write(byteArrayOf(1)); it.fd.sync() }
        row.captureId?.let { OfferCaptureDedup(File(context.filesDir, "offer_capture_dedup")).removed(it) }
        context.getSharedPreferences("drivemax", 0).edit().putLong(CHANGED, System.nanoTime()).apply()
        return true
    }

    @Synchronized
    fun load(context: Context, owner: String?, now: Long = System.currentTimeMillis()): Snapshot {
        val scope = OfferCaptureGroupingRules.ownerScope(owner) ?: return Snapshot(emptyList(), false)
        if (!DriverHistoryStore.ownerUnchanged(owner)) return Snapshot(emptyList(), false)
        val target = file(context, scope)
        if (!target.isFile) return Snapshot(emptyList(), false)
        var partial = false
        val rows = ArrayDeque<OfferCaptureRecord?>()
        RandomAccessFile(target, "r").use { file ->
            val start = (file.length() - TAIL_BYTES).coerceAtLeast(0L)
            file.seek(start)
            // Reading from the middle of the file, the first line is likely a fragment, so it is
            // discarded and the snapshot is flagged partial.
            if (start > 0) { file.readLine(); partial = true }
            while (file.filePointer < file.length()) {
                val line = file.readLine() ?: break
                // readLine maps each byte to one char; turn the bytes back into UTF-8 text
                val row = runCatching { OfferCaptureRecordCodec.decode(JSONObject(String(line.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8))) }.getOrNull()
                // Broken, foreign or invalid lines become null slots and set partial; valid rows
                // that are hidden or removed also become null but leave partial unchanged.
                if (row == null || row.ownerScope != scope || !OfferCaptureGroupingRules.valid(row)) {
                    rows += null; partial = true
                } else {
                    rows += row.takeIf { OfferCaptureGroupingRules.displayed(it, now) && !removedFile(context, scope, it.uri).exists() }
                }
                if (rows.size > DISPLAY_LIMIT) { rows.removeFirst(); partial = true }
            }
        }
        // If the owner changed during the read, an empty snapshot is returned instead of rows read
        // before the change.
        if (!DriverHistoryStore.ownerUnchanged(owner)) return Snapshot(emptyList(), false)
        return Snapshot(rows.toList(), partial)
    }

    /**
     * Rows are in file order, oldest first, and null marks a line that was unreadable or hidden.
     */
    data class Snapshot(val rows: List<OfferCaptureRecord?>, val partial: Boolean)
}
