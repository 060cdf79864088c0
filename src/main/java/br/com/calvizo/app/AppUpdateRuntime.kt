/*
 * Fetches release metadata off the main thread and publishes it as Compose state. refresh asks the
 * cache to begin a check, runs fetch on the IO dispatcher and then records the outcome. Recording
 * happens in a finally block, so cancellation or failure still completes the cache attempt and
 * refreshes observed. available rechecks freshness at each read.
 */
package br.com.calvizo.app

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object AppUpdateRuntime {
    private val cache = AppUpdateCheckCache()
    /**
     * Compose state, so composables reading available() recompose when refresh publishes a new
     * value.
     */
    private var observed by mutableStateOf<AppReleaseManifest?>(null)

    // Only reports the observed manifest while the cache still holds it as fresh.
    fun available(): AppReleaseManifest? {
        val manifest = observed ?: return null
        val current = cache.fresh(SystemClock.elapsedRealtime())
        return manifest.takeIf { current == it }
    }

    suspend fun refresh() {
        if (!AppUpdateRules.directChannel("direct")) return
        // When the cache declines the attempt, no request is made and observed keeps its value.
        if (!cache.begin(SystemClock.elapsedRealtime())) return

        var manifest: AppReleaseManifest? = null
        try {
            manifest = withContext(Dispatchers.IO) { fetch() }
        } finally {
            cache.complete(SystemClock.elapsedRealtime(), manifest)
            observed = cache.fresh(SystemClock.elapsedRealtime())
        }
    }

    private fun fetch(): AppReleaseManifest? = try {
        val start = SystemClock.elapsedRealtime()
        val connection = URL(AppUpdateRules.METADATA_URL).openConnection() as HttpURLConnection

        try {
            connection.apply {
                requestMethod = "GET"
                // A 3xx response is not followed and then fails the HTTP_OK check.
                instanceFollowRedirects = false
                connectTimeout = 2_500
                readTimeout = 2_500
                useCaches = false
                setRequestProperty("Accept", "application/json, text/plain")
            }
            require(connection.responseCode == HttpURLConnection.HTTP_OK)
            // An unknown length is reported as -1 and passes here; the read loop still enforces
            // the cap.
            require(connection.contentLengthLong <= AppUpdateRules.MAX_METADATA_BYTES)

            val body = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(1_024)
                while (true) {
                    // Overall deadline for reading the whole body.
                    require(SystemClock.elapsedRealtime() - start < 7_000L)
                    // A single read can block for up to the 2.5 s read timeout, so the deadline is
                    // checked only between reads.
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checked before writing, so the buffer never holds more than 16,384 bytes.
                    require(output.size() + read <= AppUpdateRules.MAX_METADATA_BYTES)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            AppUpdateRules.parse(body.toString(Charsets.UTF_8))
        } finally {
            connection.disconnect()
        }
    } catch (_: Throwable) {
        // Timeouts, I/O errors and failed checks all become null, which refresh records as a
        // failed check.
        null
    }
}
