/*
 * Copies and deletes recordings inside one canonical directory for one owner. Each operation runs
 * under that owner's lock from VideoFileCoordination, so copies and deletes for the same owner
 * never overlap. Every name passes through target before any file is touched. The caller's
 * ownerMatches is re-checked between steps, so a changed account stops the work partway.
 */
package br.com.calvizo.app

import java.io.File
import java.io.OutputStream
import java.util.UUID

class VideoFileActions(owner: String, directory: File) {
    private val owner = UUID.fromString(owner).toString()
    private val root = directory.canonicalFile

    /**
     * Throws IllegalArgumentException for names failing TripCameraRules.recordingName or whose
     * canonical path is not directly inside root.
     */
    private fun target(name: String): File {
        require(TripCameraRules.recordingName(name))
        val file = File(root, name)
        require(file.canonicalFile.parentFile == root)
        return file
    }

    fun copy(name: String, ownerMatches: () -> Boolean, openDestination: () -> OutputStream): Long =
        VideoFileCoordination.locked(owner) {
            check(ownerMatches()) { "A conta mudou." }
            val source = target(name)
            check(source.isFile) { "Gravação não encontrada." }
            val expected = source.length()
            val copied = source.inputStream().use { input ->
                check(ownerMatches()) { "A conta mudou." }
                openDestination().use { output ->
                    var total = 0L
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val bytes = input.read(buffer)
                        if (bytes < 0) break
                        check(ownerMatches()) { "A conta mudou." }
                        output.write(buffer, 0, bytes)
                        total += bytes
                    }
                    output.flush()
                    // Compares against the length read before copying, so a file whose size
                    // changed during the copy is reported as incomplete.
                    check(ownerMatches() && total == expected) { "Cópia incompleta." }
                    total
                }
            }
            copied
        }

    /**
     * An exception while handling one name becomes FAILED for that name only, and the rest of the
     * list is still processed.
     */
    fun delete(request: VideoFileRequest, ownerMatches: () -> Boolean, publicCopies: VideoPublicCopies): VideoDeleteReport =
        VideoFileCoordination.locked(owner) {
            require(request.owner == owner)
            VideoDeleteReport(request.names.map { name ->
                val status = when {
                    !ownerMatches() -> VideoDeleteStatus.ACCOUNT_CHANGED
                    VideoFileCoordination.publishing(owner, name) -> VideoDeleteStatus.PUBLISHING
                    else -> runCatching {
                        val file = target(name)
                        check(!file.exists() || file.isFile)
                        // Captured before public copies are removed, so ALREADY_ABSENT means
                        // neither the file nor a public copy existed.
                        val existedBeforeCleanup = file.exists()
                        val publicResult = publicCopies.remove(name)
                        when {
                            publicResult == VideoPublicRemoval.FAILED -> VideoDeleteStatus.FAILED
                            !ownerMatches() -> VideoDeleteStatus.ACCOUNT_CHANGED
                            // Re-checks that the file is regular and directly under root before
                            // deleting it. A false return from delete counts as FAILED.
                            file.exists() && (!file.isFile || file.canonicalFile.parentFile != root || !file.delete()) -> VideoDeleteStatus.FAILED
                            !publicCopies.forget(name) -> VideoDeleteStatus.JOURNAL_UNCONFIRMED
                            !existedBeforeCleanup && publicResult != VideoPublicRemoval.REMOVED -> VideoDeleteStatus.ALREADY_ABSENT
                            else -> VideoDeleteStatus.DELETED
                        }
                    }.getOrDefault(VideoDeleteStatus.FAILED)
                }
                VideoDeleteItem(name, status)
            })
        }
}
