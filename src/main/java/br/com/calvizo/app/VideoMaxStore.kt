/*
 * Publishes finished trip recordings into the shared Movies/VideoMAX media folder and keeps a
 * per-owner journal of each published copy, so that copies can later be pruned or deleted. The
 * journal is a JSON array stored in SharedPreferences under "videos", and each row holds name,
 * uri, ended and loop. save and delete both run inside VideoFileCoordination.locked for this owner
 * id. On Android Q and later, copies go through MediaStore with a pending flag; older releases
 * copy straight into the public directory. removeOwnedCopy checks that a uri points at this folder
 * and name before deleting, and both prune and the delete cleanup use it.
 */
package br.com.calvizo.app

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class VideoMaxStore(
    private val context: Context,
    owner: String
) {
    /**
     * UUID.fromString throws IllegalArgumentException for a malformed owner, and toString gives
     * the lowercase canonical form, so the preferences name and paths use one spelling for the
     * same owner.
     */
    private val ownerId = UUID.fromString(owner).toString()

    internal val journal = context.getSharedPreferences("videomax_$ownerId", Context.MODE_PRIVATE)

    private val originals = TripRecordingFiles(context, ownerId)

    private val resolver = context.contentResolver

    fun save(
        file: File,
        loop: Boolean,
        minutes: Int,
        completedAt: Long = System.currentTimeMillis()
    ): Uri {
        return VideoFileCoordination.locked(ownerId) {
            // Publishing needs the exact file that originals.find returns for this name, compared
            // canonically, and it must be non-empty; otherwise IllegalArgumentException is thrown
            // before anything is copied.
            require(originals.find(file.name)?.canonicalFile == file.canonicalFile && file.length() > 0L)

            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) saveMedia(file) else saveLegacy(file)
            // Unreadable journal text falls back to an empty array, and the commit below then
            // writes that array over the stored value.
            val rows = runCatching { JSONArray(journal.getString("videos", "[]")) }.getOrElse { JSONArray() }
            rows.put(JSONObject().put("name", file.name).put("uri", uri.toString()).put("ended", completedAt).put("loop", loop))
            // commit writes synchronously and returns false on failure; a false result throws
            // after the public copy already exists.
            check(journal.edit().putString("videos", rows.toString()).commit())
            // Only loop recordings trigger pruning, and the array passed in already includes the
            // new row.
            if (loop) prune(rows, completedAt, minutes)
            uri
        }
    }

    fun delete(request: VideoFileRequest, ownerMatches: () -> Boolean): VideoDeleteReport {
        return VideoFileCoordination.locked(ownerId) {
            require(request.owner == ownerId)
            // If the account changed, every requested name is reported ACCOUNT_CHANGED and nothing
            // is read or removed.
            if (!ownerMatches()) {
                return@locked VideoDeleteReport(request.names.map { VideoDeleteItem(it, VideoDeleteStatus.ACCOUNT_CHANGED) })
            }
            lateinit var rows: JSONArray
            // Each stored name must pass TripCameraRules.recordingName; a parse error or one bad
            // name marks every requested name FAILED.
            val loaded = runCatching {
                JSONArray(journal.getString("videos", "[]")).also { all ->
                    repeat(all.length()) { index ->
                        require(TripCameraRules.recordingName(all.getJSONObject(index).getString("name")))
                    }
                }
            }
            if (loaded.isFailure) {
                return@locked VideoDeleteReport(request.names.map { VideoDeleteItem(it, VideoDeleteStatus.FAILED) })
            }
            rows = loaded.getOrThrow()
            val cleanup = object : VideoPublicCopies {
                // Checks every row with this name, since save appends and duplicates are possible,
                // and re-checks the owner before each one. The first FAILED ends the scan;
                // otherwise the result is REMOVED if any copy went away and ABSENT if none did.
                override fun remove(name: String): VideoPublicRemoval {
                    var removed = false
                    repeat(rows.length()) { index ->
                        val row = rows.getJSONObject(index)
                        if (row.getString("name") == name) {
                            if (!ownerMatches()) return VideoPublicRemoval.FAILED
                            val uri = Uri.parse(row.getString("uri"))
                            when (removeOwnedCopy(uri, name, ownerMatches)) {
                                VideoPublicRemoval.FAILED -> return VideoPublicRemoval.FAILED
                                VideoPublicRemoval.REMOVED -> removed = true
                                VideoPublicRemoval.ABSENT -> Unit
                            }
                        }
                    }
                    return if (removed) VideoPublicRemoval.REMOVED else VideoPublicRemoval.ABSENT
                }

                override fun forget(name: String): Boolean {
                    val kept = JSONArray()
                    repeat(rows.length()) { index ->
                        val row = rows.getJSONObject(index)
                        if (row.getString("name") != name) kept.put(row)
                    }
                    // rows is replaced only when the commit succeeds, so later remove calls still
                    // see the entries that failed to save.
                    return journal.edit().putString("videos", kept.toString()).commit().also { saved ->
                        if (saved) rows = kept
                    }
                }
            }
            // The private originals live in filesDir/trip_recordings/<ownerId>.
            VideoFileActions(ownerId, File(File(context.filesDir, "trip_recordings"), ownerId))
                .delete(request, ownerMatches, cleanup)
        }
    }

    private fun saveMedia(file: File): Uri {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/VideoMAX")
            // IS_PENDING 1 keeps the entry hidden from other apps until the update below clears
            // it.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?: error("Pasta VideoMAX indisponível")
        try {
            val copied = resolver.openOutputStream(uri, "w")?.use { output ->
                file.inputStream().use { input -> input.copyTo(output) }
            } ?: error("VideoMAX indisponível")
            // copyTo returns the bytes written, so a short copy throws here.
            check(copied == file.length())
            // Reading the length back confirms the provider stored the full file.
            resolver.openAssetFileDescriptor(uri, "r")?.use { descriptor ->
                check(descriptor.length == file.length())
            } ?: error("Vídeo não confirmado")
            val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            // Exactly one row must change for the entry to count as published.
            check(resolver.update(uri, done, null, null) == 1)
            return uri
        } catch (e: Exception) {
            // Drop the half-written pending entry before reporting the failure
            runCatching { resolver.delete(uri, null, null) }
            throw e
        }
    }

    private fun legacyDirectory() =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VideoMAX")

    private fun saveLegacy(file: File): Uri {
        val directory = legacyDirectory()
        check(directory.isDirectory || directory.mkdirs())
        val target = File(directory, file.name)
        // An existing file with this name is never overwritten; its presence throws instead.
        check(!target.exists())
        // Copy into a side file first so the target only appears once complete
        val partial = File(directory, "${file.name}.partial")
        // createNewFile returns false if a side file is left over, which also aborts the save.
        check(partial.createNewFile())
        try {
            file.inputStream().use { input ->
                partial.outputStream().use { output ->
                    check(input.copyTo(output) == file.length())
                }
            }
            check(partial.length() == file.length() && partial.renameTo(target))
        } catch (e: Exception) {
            // Drop the incomplete side file before reporting the failure
            runCatching { partial.delete() }
            throw e
        }
        // The scan runs without a callback, so the uri is returned before indexing finishes.
        MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), arrayOf("video/mp4"), null)
        return Uri.fromFile(target)
    }

    private fun prune(rows: JSONArray, now: Long, minutes: Int) {
        val kept = JSONArray()
        repeat(rows.length()) { index ->
            val row = rows.getJSONObject(index)
            val name = row.optString("name")
            val expired = row.optBoolean("loop") &&
                TripCameraRules.recordingName(name) &&
                !VideoFileCoordination.publishing(ownerId, name) &&
                TripCameraRules.expired(row.optLong("ended"), now, minutes)
            // Both REMOVED and ABSENT count as removed, so a copy that was already gone is dropped
            // from the journal. An exception keeps the row.
            val removed = expired && runCatching {
                !removeOwnedCopy(Uri.parse(row.getString("uri")), name).let {
                    it == VideoPublicRemoval.FAILED
                }
            }.getOrDefault(false)
            if (removed) {
                // A failed delete of the private original throws before the journal commit, so no
                // rows are dropped on that call.
                originals.find(name)?.let { check(it.delete()) }
            } else kept.put(row)
        }
        check(journal.edit().putString("videos", kept.toString()).commit())
    }

    internal fun removeOwnedCopy(
        uri: Uri,
        name: String,
        ownerMatches: () -> Boolean = { true }
    ): VideoPublicRemoval {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (uri.scheme != ContentResolver.SCHEME_CONTENT ||
                uri.authority != MediaStore.AUTHORITY ||
                uri.query != null ||
                uri.fragment != null
            ) return VideoPublicRemoval.FAILED
            val segments = uri.pathSegments
            if (segments.size != 4 || segments[1] != "video" || segments[2] != "media" ||
                (segments[3].toLongOrNull() ?: 0L) <= 0L
            ) return VideoPublicRemoval.FAILED
            val projection = arrayOf(
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH
            )
            val cursor = resolver.query(uri, projection, null, null, null)
                ?: return VideoPublicRemoval.FAILED
            val owned = cursor.use {
                // No matching row means the copy is already gone, reported ABSENT.
                if (!it.moveToFirst()) return VideoPublicRemoval.ABSENT
                // The display name must match, and the relative path, once trailing slashes are
                // trimmed, must equal Movies/VideoMAX.
                it.getString(0) == name &&
                    it.getString(1).trimEnd('/') == Environment.DIRECTORY_MOVIES + "/VideoMAX"
            }
            // The owner is re-checked right before deleting, and any outcome other than one
            // deleted row is FAILED.
            return if (owned && ownerMatches() && resolver.delete(uri, null, null) == 1) {
                VideoPublicRemoval.REMOVED
            } else VideoPublicRemoval.FAILED
        }
        val target = File(legacyDirectory(), name)
        // The uri must be this folder's file uri for the name, and the canonical parent must be
        // the folder itself, so a name like ../x is rejected.
        if (uri != Uri.fromFile(target) || target.canonicalFile.parentFile != legacyDirectory().canonicalFile) {
            return VideoPublicRemoval.FAILED
        }
        if (!target.exists()) return VideoPublicRemoval.ABSENT
        if (!target.isFile || !ownerMatches()) return VideoPublicRemoval.FAILED
        return if (target.delete()) {
            // The rescan lets the media index drop the deleted file.
            MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), arrayOf("video/mp4"), null)
            VideoPublicRemoval.REMOVED
        } else VideoPublicRemoval.FAILED
    }
}
