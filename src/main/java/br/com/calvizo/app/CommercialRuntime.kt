package br.com.calvizo.app

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object CommercialRuntime {
    /**
     * This is Compose state, so readers of published recompose when a refresh replaces or clears
     * it.
     */
    private var snapshot by mutableStateOf<JSONObject?>(null)

    private var loadedAt = 0L

    // Only exposed while the snapshot loaded at loadedAt is still considered fresh.
    val published: JSONObject? get() = snapshot.takeIf { CommercialRules.fresh(loadedAt, SystemClock.elapsedRealtime()) }

    fun now(): Instant? = published?.optString("server_time")?.let {
        CommercialRules.publicationTime(it, loadedAt, SystemClock.elapsedRealtime())
    }

    fun clear() { snapshot = null }

    suspend fun refresh() {
        // Drop the old snapshot first, so nothing stale is published while the request runs, and a
        // failed refresh leaves no snapshot.
        clear()
        val value = withContext(Dispatchers.IO) {
            runCatching {
                val connection = URL("https://api.example/rest/v1/rpc/drivemax_commercial_public").openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    connection.setRequestProperty("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
                    // Any status other than 200 throws and ends in a null snapshot.
                    check(connection.responseCode == HttpURLConnection.HTTP_OK)
                    // Response body is capped at 64 KiB.
                    val payload = connection.inputStream.use { input ->
                        val buffer = ByteArrayOutputStream()
                        val chunk = ByteArray(4096)
                        while (true) {
                            val count = input.read(chunk)
                            if (count < 0) break
                            // Going past 65536 bytes throws inside runCatching, so an oversized
                            // body yields no snapshot at all.
                            require(buffer.size() + count <= 65536)
                            buffer.write(chunk, 0, count)
                        }
                        buffer.toByteArray()
                    }
                    // A payload whose content fails validation or whose server_time is not an ISO
                    // instant throws and is discarded as a whole.
                    JSONObject(String(payload, Charsets.UTF_8)).also {
                        CommercialRepository.validate(it.getJSONObject("content"))
                        Instant.parse(it.getString("server_time"))
                    }
                } finally {
                    connection.disconnect()
                }
            }.getOrNull()
        }
        // The timestamp is taken even on failure. It is measured on the monotonic elapsed clock,
        // so wall-clock changes do not affect freshness.
        loadedAt = SystemClock.elapsedRealtime()
        snapshot = value
    }

    fun cents(plan: String, fallback: Int): Int {
        // The fallback is returned when there is no fresh snapshot, content or prices is missing,
        // or the plan has no numeric entry.
        return published?.optJSONObject("content")?.optJSONObject("prices")?.optInt(plan, fallback) ?: fallback
    }
}
