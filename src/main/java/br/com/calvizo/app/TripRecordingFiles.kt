/*
 * Keeps one owner's trip recordings in the app's private storage. createPending makes a new
 * ".partial" file. complete renames it to its final name, after checking that it lies in this
 * owner's directory and that the name passes the recording-name rule. Listing and lookup only
 * consider names that pass the rule. Exports go through VideoFileActions together with an owner
 * check, so a change of signed-in account can stop them.
 */
package br.com.calvizo.app

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * An owner's trip recordings in files/trip_recordings/<owner>: the file being written ends in
 * ".partial" and takes its recording name (DriveMax_<date>_<time>_<id>.mp4) once complete.
 */
class TripRecordingFiles(private val context: Context, owner: String? = EffectiveAccessRuntime.current().userId) {
    /**
     * UUID.fromString throws for a null or malformed owner, so an instance only exists for an id
     * that parses.
     */
    private val ownerId = UUID.fromString(requireNotNull(owner) { "No account" }).toString()
    private val directory = File(File(context.filesDir, "trip_recordings"), ownerId)
    /**
     * The directory is created on the first export, when this is first used.
     */
    private val actions by lazy { VideoFileActions(ownerId, directory.apply { mkdirs() }) }

    fun freeBytes(): Long = directory.apply { mkdirs() }.usableSpace

    fun createPending(): File {
        directory.mkdirs()
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val name = "DriveMax_${stamp}_${UUID.randomUUID().toString().take(8)}.mp4"
        // createNewFile returns false if the name already exists, so check fails instead of
        // reusing an existing file.
        return File(directory, "$name.partial").also { check(it.createNewFile()) }
    }

    /** Gives the pending file its recording name; with publishing, it is kept from deletion until released. */
    fun complete(pending: File, publishing: Boolean): File {
        val target = File(directory, pending.name.removeSuffix(".partial"))
        // require throws before anything is protected or renamed if the pending file is outside
        // this owner's directory (compared by canonical path) or its stripped name fails the rule.
        require(pending.parentFile?.canonicalFile == directory.canonicalFile && TripCameraRules.recordingName(target.name))
        // Protection is applied before the rename, so the final name is already protected when the
        // file appears under it.
        if (publishing) VideoFileCoordination.protect(ownerId, target.name)
        check(pending.renameTo(target)) { "Gravação não concluída." }
        return target
    }

    fun find(name: String): File? =
        if (TripCameraRules.recordingName(name)) File(directory, name).takeIf { it.isFile } else null

    /** Completed recordings, newest first. */
    fun recordings(): List<File> = directory.listFiles().orEmpty()
        .filter { it.isFile && TripCameraRules.recordingName(it.name) }
        .sortedWith(TripRecordingFilesRecordingsComparator<File>())

    /** Files left unfinished by an interrupted recording (the one being written now excepted). */
    fun interruptedCount(): Int {
        val partial = directory.listFiles().orEmpty().count { it.isFile && it.name.endsWith(".mp4.partial") }
        // While the camera runtime is active, one partial file is the recording in progress; for
        // example, 3 partials while active report 2, and 0 stays 0.
        return if (TripCameraRuntime.active) (partial - 1).coerceAtLeast(0) else partial
    }

    fun export(name: String, destination: Uri): Long = actions.copy(name, ::ownerCurrent) {
        requireNotNull(context.contentResolver.openOutputStream(destination)) { "Destino indisponível." }
    }

    /** Copies each named recording into the chosen folder; stops when the account changes. */
    fun exportMany(request: VideoFileRequest, tree: Uri, ownerMatches: () -> Boolean): VideoExportReport {
        require(request.owner == ownerId)
        val folder = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        var saved = 0
        var failed = 0
        for (name in request.names) {
            // Returns early with the third field true once the account no longer matches; copies
            // already counted stay in the report.
            if (!ownerMatches()) return VideoExportReport(saved, failed, true)
            val copied = runCatching {
                val document = requireNotNull(DocumentsContract.createDocument(context.contentResolver, folder, "video/mp4", name))
                actions.copy(name, ownerMatches) { requireNotNull(context.contentResolver.openOutputStream(document)) }
            }.isSuccess
            // Each failure, such as no document created, no stream or a copy error, is counted,
            // and the loop moves on to the next name.
            if (copied) saved++ else failed++
        }
        return VideoExportReport(saved, failed, !ownerMatches())
    }

    private fun ownerCurrent() = EffectiveAccessRuntime.current().userId == ownerId
}
