/*
 * Fetches a JSON commercial snapshot over HTTP, keeps it in Compose state and renders promotional
 * cards from its slots. refresh clears the snapshot, POSTs an empty JSON body on the IO dispatcher
 * and reads at most 65536 bytes. It keeps the parsed result only if the content passes
 * CommercialRepository.validate and server_time parses as an Instant; any failure leaves the
 * snapshot null. published hides the snapshot unless CommercialRules.fresh accepts loadedAt.
 * CommercialRefresh refreshes while the lifecycle is at least STARTED, and
 * PublishedCommercialCards re-reads now every second to decide which slots show; both do nothing
 * unless DistributionPolicy.externalCheckoutAllowed.
 */
package br.com.calvizo.app

import android.graphics.Color as AndroidColor
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object CommercialRuntime {
    /**
     * Held in mutableStateOf, so composables that read published recompose when refresh or clear
     * replaces it.
     */
    private var snapshot by mutableStateOf<JSONObject?>(null)

    /**
     * Elapsed-realtime milliseconds when the last refresh finished, set even when the fetch
     * failed; 0 before any refresh.
     */
    private var loadedAt = 0L

    // Only exposed while the snapshot loaded at loadedAt is still considered fresh.
    val published: JSONObject? get() = snapshot.takeIf { CommercialRules.fresh(loadedAt, SystemClock.elapsedRealtime()) }

    /**
     * Null when there is no fresh snapshot; otherwise CommercialRules.publicationTime derives the
     * time from server_time and the elapsed time since loadedAt.
     */
    fun now(): Instant? = published?.optString("server_time")?.let {
        CommercialRules.publicationTime(it, loadedAt, SystemClock.elapsedRealtime())
    }

    /**
     * Leaves loadedAt untouched; only the snapshot is dropped.
     */
    fun clear() { snapshot = null }

    suspend fun refresh() {
        // Clearing first makes published null for the whole fetch, so cards disappear until the
        // new result arrives.
        clear()
        val value = withContext(Dispatchers.IO) {
            // Any exception becomes null through getOrNull: connection errors, a non-200 status,
            // an oversized body, bad JSON, failed validation or an unparsable server_time.
            runCatching {
                val connection = URL(AuthConfig.base("https://api.example") + "/rest/v1/rpc/drivemax_commercial_public").openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    connection.setRequestProperty("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
                    // check throws IllegalStateException on any other status, which runCatching
                    // absorbs.
                    check(connection.responseCode == HttpURLConnection.HTTP_OK)
                    // Response body is capped at 64 KiB.
                    val payload = connection.inputStream.use { input ->
                        val buffer = ByteArrayOutputStream()
                        val chunk = ByteArray(4096)
                        while (true) {
                            val count = input.read(chunk)
                            if (count < 0) break
                            // Checked before writing: with 63000 bytes buffered and a full
                            // 4096-byte chunk, 67096 exceeds 65536 and the whole refresh yields
                            // null, not a truncated body.
                            require(buffer.size() + count <= 65536)
                            buffer.write(chunk, 0, count)
                        }
                        buffer.toByteArray()
                    }
                    // The also block only validates; the parsed Instant is discarded, and a throw
                    // from either call discards the snapshot.
                    JSONObject(String(payload, Charsets.UTF_8)).also {
                        CommercialRepository.validate(it.getJSONObject("content"))
                        Instant.parse(it.getString("server_time"))
                    }
                } finally {
                    // Runs on both success and failure paths.
                    connection.disconnect()
                }
            }.getOrNull()
        }
        // loadedAt is written before snapshot, so a recomposition triggered by the snapshot change
        // already sees the new load time in fresh.
        loadedAt = SystemClock.elapsedRealtime()
        snapshot = value
    }

    fun cents(plan: String, fallback: Int): Int {
        // Falls back when there is no fresh snapshot, no prices object or no entry for plan.
        return published?.optJSONObject("content")?.optJSONObject("prices")?.optInt(plan, fallback) ?: fallback
    }
}

// Picks black or white text, whichever contrasts more with the background.
fun commercialInk(background: Int): Int {
    val black = AndroidColor.BLACK
    val white = AndroidColor.WHITE
    // Ties go to black because the comparison is >=.
    return if (ColorUtils.calculateContrast(black, background) >= ColorUtils.calculateContrast(white, background)) black else white
}

@Composable
internal fun CommercialCard(slot: JSONObject, onNavigate: (String) -> Unit) {
    // parseColor is reached only for strings CommercialRules.color accepts; anything else uses the
    // theme surface.
    val background = slot.optString("background").takeIf { CommercialRules.color(it) }?.let { Color(AndroidColor.parseColor(it)) } ?: MaterialTheme.colorScheme.surface
    // Ink follows the final background, including the surface fallback.
    val ink = Color(commercialInk(background.toArgb()))
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = background, contentColor = ink)) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(slot.optString("title"), style = MaterialTheme.typography.titleMedium)
            Text(slot.optString("body"), style = MaterialTheme.typography.bodyMedium)
            val target = slot.optString("target")
            val label = slot.optString("button")
            // The button needs a target in CommercialRules.targets, other than none, and a
            // non-blank label.
            if (target in CommercialRules.targets && target != "none" && label.isNotBlank()) {
                TextButton(onClick = { onNavigate(target) }, colors = ButtonDefaults.textButtonColors(contentColor = ink)) { Text(label) }
            }
        }
    }
}

@Composable
internal fun PublishedCommercialCards(
    welcome: Boolean = false,
    onNavigate: (String) -> Unit,
) {
    if (!DistributionPolicy.externalCheckoutAllowed) return
    // Nothing renders without a fresh snapshot.
    val content = CommercialRuntime.published ?: return
    var now by remember { mutableStateOf(CommercialRuntime.now()) }
    // Keyed on content, so a new snapshot restarts the ticker; ticking each second lets slots
    // appear or expire between refreshes.
    LaunchedEffect(content) {
        while (true) {
            now = CommercialRuntime.now()
            delay(1_000)
        }
    }
    val slots = content.getJSONObject("content").getJSONObject("slots")
    // Follows the key order of CommercialRules.slots and skips welcome unless welcome is true.
    CommercialRules.slots.keys.filter { welcome || it != "welcome" }.forEach { key ->
        val slot = slots.getJSONObject(key)
        if (slot.optBoolean("app")) {
            // A null now counts as inactive, as does a slot whose app flag is false.
            val active = now?.let {
                CommercialRules.active(
                    slot.optBoolean("enabled"),
                    slot.optString("starts_at"),
                    slot.optString("ends_at"),
                    it,
                )
            } == true
            if (active) CommercialCard(slot, onNavigate)
        }
    }
}

@Composable
internal fun CommercialRefresh() {
    if (!DistributionPolicy.externalCheckoutAllowed) return
    // Null when the context is not a LifecycleOwner; foreground then stays false and no refresh
    // runs.
    val lifecycle = (LocalContext.current as? LifecycleOwner)?.lifecycle
    val foreground = remember(lifecycle) {
        mutableStateOf(lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true)
    }
    DisposableEffect(lifecycle) {
        // Every lifecycle event recomputes foreground; dropping below STARTED clears the snapshot
        // so background time leaves no cards.
        val observer = LifecycleEventObserver { _, _ ->
            foreground.value = lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true
            if (!foreground.value) CommercialRuntime.clear()
        }
        lifecycle?.addObserver(observer)
        // Removes the observer when leaving composition or when lifecycle changes.
        onDispose { lifecycle?.removeObserver(observer) }
    }
    // Keyed on foreground: losing foreground cancels the loop, regaining it refreshes at once and
    // then every 60000 ms.
    LaunchedEffect(foreground.value) {
        if (!foreground.value) return@LaunchedEffect
        CommercialRuntime.refresh()
        while (true) {
            delay(60_000)
            CommercialRuntime.refresh()
        }
    }
}
