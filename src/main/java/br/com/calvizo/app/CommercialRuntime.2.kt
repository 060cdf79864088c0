package br.com.calvizo.app

import android.graphics.Color as AndroidColor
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
import kotlinx.coroutines.delay
import org.json.JSONObject

// Picks black or white text, whichever contrasts more with the background.
fun commercialInk(background: Int): Int {
    val black = AndroidColor.BLACK
    val white = AndroidColor.WHITE
    // Ties go to black because of the >= comparison.
    return if (ColorUtils.calculateContrast(black, background) >= ColorUtils.calculateContrast(white, background)) black else white
}

@Composable
internal fun CommercialCard(slot: JSONObject, onNavigate: (String) -> Unit) {
    // Only a value that passes CommercialRules.color reaches parseColor; a missing or rejected
    // color falls back to the theme surface.
    val background = slot.optString("background").takeIf { CommercialRules.color(it) }?.let { Color(AndroidColor.parseColor(it)) } ?: MaterialTheme.colorScheme.surface
    val ink = Color(commercialInk(background.toArgb()))
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = background, contentColor = ink)) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(slot.optString("title"), style = MaterialTheme.typography.titleMedium)
            Text(slot.optString("body"), style = MaterialTheme.typography.bodyMedium)
            val target = slot.optString("target")
            val label = slot.optString("button")
            // The button needs an allowed target other than "none" and a non-blank label.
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
    val content = CommercialRuntime.published ?: return
    var now by remember { mutableStateOf(CommercialRuntime.now()) }
    // Ticks every second so start and end times take effect without new content. The loop restarts
    // when the published content changes.
    LaunchedEffect(content) {
        while (true) {
            now = CommercialRuntime.now()
            delay(1_000)
        }
    }
    val slots = content.getJSONObject("content").getJSONObject("slots")
    // Slots render in the key order of CommercialRules.slots. The welcome slot appears only when
    // welcome is true.
    CommercialRules.slots.keys.filter { welcome || it != "welcome" }.forEach { key ->
        val slot = slots.getJSONObject(key)
        if (slot.optBoolean("app")) {
            // A null clock leaves every slot inactive.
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
    // Without a LifecycleOwner context, foreground stays false and no refresh ever runs.
    val lifecycle = (LocalContext.current as? LifecycleOwner)?.lifecycle
    val foreground = remember(lifecycle) {
        mutableStateOf(lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true)
    }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            foreground.value = lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true
            // Dropping below STARTED clears the runtime.
            if (!foreground.value) CommercialRuntime.clear()
        }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }
    // Keyed on foreground, so going to the background cancels the loop. Returning refreshes at
    // once, then every 60 s.
    LaunchedEffect(foreground.value) {
        if (!foreground.value) return@LaunchedEffect
        CommercialRuntime.refresh()
        while (true) {
            delay(60_000)
            CommercialRuntime.refresh()
        }
    }
}
