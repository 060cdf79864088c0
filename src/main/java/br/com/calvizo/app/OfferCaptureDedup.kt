/*
 * Deduplicates captured offers by keeping one small text state file per 64-character hex id, with
 * every access serialized by a shared monitor and an OS lock on a ".lock" file. A caller claims an
 * id, then either records the saved image uri or drops the still-pending claim. Removal marks
 * every state file holding the same saved marker as deleted, so those ids can be claimed again.
 * The companion derives ids by hashing either pixel rows or parsed offer fields with normalized
 * visible text.
 */
package br.com.calvizo.app

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale
import kotlin.text.Charsets

/**
 * Persists per-offer capture state in key-specific files:
 * "P\n" while a capture is pending, "S\n<uri>" once saved and "D\n" once removed.
 */
class OfferCaptureDedup(private val directory: File) {
    /**
     * NEW means the caller now holds a pending claim, SAVED means a uri was recorded, and
     * UNCERTAIN covers a pending claim or any other contents.
     */
    enum class State { NEW, SAVED, UNCERTAIN }

    /** Runs [block] on the state file of [id] under both an in-process monitor and a file lock. */
    private fun <T> locked(id: String, block: (File) -> T): T = synchronized(monitor) {
        // Only 64 lowercase hex characters pass, so an id cannot hold path separators.
        require(hex.matches(id))
        check(directory.isDirectory || directory.mkdirs())
        // JVM channel locks are held per process, so the monitor is what serializes threads within
        // this one.
        RandomAccessFile(File(directory, ".lock"), "rw").use { lockFile ->
            lockFile.channel.lock().use { block(File(directory, "$id.state")) }
        }
    }

    /**
     * A missing file or a deleted marker yields a fresh pending claim; any other contents are
     * reported without writing.
     */
    fun claim(id: String): State = locked(id) { f ->
        if (f.exists() && f.readText(Charsets.US_ASCII) != "D\n") {
            return@locked if (f.readText(Charsets.US_ASCII).startsWith("S\n")) State.SAVED else State.UNCERTAIN
        }
        check(f.exists() || f.createNewFile())
        FileOutputStream(f).use {
            it.write("P\n".toByteArray(Charsets.US_ASCII))
            // Syncing ensures the pending marker is on disk before NEW is returned.
            it.fd.sync()
        }
        State.NEW
    }

    fun saved(id: String, uri: String) = locked(id) { f ->
        require(OfferCaptureGroupingRules.localImage(uri))
        // Saving needs an earlier claim; it overwrites whatever marker the file holds.
        check(f.exists())
        FileOutputStream(f).use {
            it.write(("S\n$uri").toByteArray(Charsets.US_ASCII))
            it.fd.sync()
        }
    }

    fun uri(id: String): String? = locked(id) { f ->
        if (!f.isFile) return@locked null
        val marker = f.readText(Charsets.US_ASCII)
        // For example, "S\nabc" gives "abc" and "P\n" gives null.
        val uri = marker.takeIf { it.startsWith("S\n") }?.drop(2)
        uri?.takeIf(OfferCaptureGroupingRules::localImage)
    }

    /** Marks every small state file that recorded the same saved image as deleted. */
    fun removed(id: String) = locked(id) { f ->
        val marker = if (f.isFile) f.readText(Charsets.US_ASCII) else null
        // Files are matched on their whole contents, so every id that recorded the same uri is
        // marked deleted.
        if (marker?.startsWith("S\n") == true) {
            directory.listFiles { entry -> entry.name.endsWith(".state") }?.forEach { state ->
                if (state.length() >= 4096L) return@forEach
                if (state.readText(Charsets.US_ASCII) == marker) FileOutputStream(state).use {
                    it.write("D\n".toByteArray(Charsets.US_ASCII)); it.fd.sync()
                }
            }
        }
    }

    /** Drops a claim that is still pending, i.e. never reached the saved state. */
    fun failedBeforeCommit(id: String) = locked(id) { f ->
        if (f.isFile && f.readText(Charsets.US_ASCII) == "P\n") check(f.delete())
    }

    companion object {
        private val monitor = Any()
        private val hex = Regex("[a-f0-9]{64}")

        fun pixels(scope: String, pkg: String, width: Int, height: Int, readRow: (Int, IntArray) -> Unit): String {
            require(hex.matches(scope) && pkg in setOf("com.ubercab.driver", "com.app99.driver"))
            // The product is computed as a Long, so 100000 by 100000 fails the check instead of
            // overflowing Int.
            require(width > 0 && height > 0 && width.toLong() * height <= 8_000_000)
            val algorithm = MessageDigest.getInstance("SHA-256")
            // The prefix ties the hash to scope, package and size, so identical pixels at another
            // width hash differently.
            algorithm.update("capture-pixels-v1|$scope|$pkg|$width|$height|".toByteArray(Charsets.US_ASCII))
            val row = IntArray(width)
            for (y in 0 until height) {
                readRow(y, row)
                row.forEach { pixel ->
                    algorithm.update((pixel ushr 24).toByte())
                    algorithm.update((pixel ushr 16).toByte())
                    algorithm.update((pixel ushr 8).toByte())
                    algorithm.update(pixel.toByte())
                }
            }
            // The result is 64 lowercase hex characters, so it passes the id check.
            return algorithm.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }

        fun identity(scope: String, pkg: String, content: OfferCaptureContent, text: String): String? {
            if (!hex.matches(scope) || pkg !in setOf("com.ubercab.driver", "com.app99.driver")) return null
            val numbers = listOf(content.fare, content.pickupKm, content.pickupMin, content.rideKm, content.rideMin)
            // Bad input returns null instead of throwing.
            if (numbers.any { !it.isFinite() || it < 0 } || content.fare <= 0 || content.rideKm <= 0 || content.rideMin <= 0) return null
            val visible = clean(text)
            if (visible.isBlank() || visible.length > 16_000 || visible.any(Char::isISOControl)) return null
            // Length prefixes keep field boundaries fixed: "ab","c" gives "2:ab1:c", unlike
            // "a","bc" giving "1:a2:bc", and null gives "-1:".
            val canonical = (listOf("capture-v2", scope, pkg) + numbers.map { it.toString() } + listOf(
                content.pickupAddress?.let(::clean),
                content.destinationAddress?.let(::clean),
                content.paymentMethod?.let(::clean),
                content.passengerRating?.toString(),
                content.passengerTrips?.toString(),
                content.stops?.toString(),
                visible,
            )).joinToString("") { value -> if (value == null) "-1:" else "${value.length}:$value" }
            return MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }

        /**
         * For example, "  Rua  A\n" becomes "rua a".
         */
        private fun clean(value: String): String =
            Normalizer.normalize(value, Normalizer.Form.NFC).lowercase(Locale.ROOT)
                .replace(Regex("\\s+"), " ").trim()
    }
}
