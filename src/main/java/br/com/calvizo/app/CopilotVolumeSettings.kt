/*
 * Shows a slider for the music stream volume that reads the level from AudioManager and writes it
 * back when a drag ends. A lifecycle observer keeps observerState true only while the host is at
 * least STARTED. That state keys the polling effect, which rereads the system volume every 400 ms.
 * volumeDragging pauses polling so a poll cannot move the thumb mid-drag. A SecurityException on
 * write shows a Portuguese hint, and a fixed-volume device disables the slider and shows a
 * localized hint.
 */
package br.com.calvizo.app

import android.content.Context
import android.media.AudioManager
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.delay

@Composable
fun CopilotVolumeSettings(
    enabled: Boolean
) {
    val context = LocalContext.current
    val audioManager = remember(context) {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    // If the context is not a LifecycleOwner, lifecycle is null, observerState stays false and
    // polling never runs.
    val lifecycleOwner = context as? LifecycleOwner
    val lifecycle = lifecycleOwner?.lifecycle
    var observerState by remember {
        mutableStateOf(
            lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true
        )
    }
    var volume by remember {
        mutableFloatStateOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat())
    }
    var volumeDragging by remember { mutableStateOf(false) }
    var volumeProtection by remember { mutableStateOf("") }
    // Coerced to at least 1 so the percentage division and slider range never use zero; with a
    // maximum of 15, steps is 14, giving 16 positions, one per integer volume from 0 to 15.
    val maximumVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            observerState = lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true
        }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }
    // Polls the system volume while the screen is started, unless the user is dragging the slider
    LaunchedEffect(observerState) {
        // Because the effect is keyed on observerState, leaving STARTED cancels the running loop
        // and a return to STARTED launches a fresh one.
        if (!observerState) return@LaunchedEffect
        while (true) {
            if (!volumeDragging) {
                volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
            }
            delay(400)
        }
    }
    PremiumLabel {
        Text("Volume do copiloto")
    }
    // For example, volume 7 of maximum 15 gives 7 / 15 * 100 = 46.6, truncated to 46%.
    Text(
        if (volume == 0f) "Silenciado" else "${(volume / maximumVolume * 100).toInt()}%",
        fontSize = 12.sp
    )
    DriveMaxSlider(
        value = volume.coerceIn(0f, maximumVolume.toFloat()),
        onValueChange = {
            volumeDragging = true
            volume = it
        },
        enabled = enabled && !audioManager.isVolumeFixed,
        onValueChangeFinished = {
            try {
                if (enabled && !audioManager.isVolumeFixed) {
                    // The float is truncated to an integer level and clamped to the stream range;
                    // flags 0 asks for no system volume UI or sound.
                    audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        volume.toInt().coerceIn(0, maximumVolume),
                        0
                    )
                }
            } catch (_: SecurityException) {
                volumeProtection = "Ajuste o volume pelos botões do celular."
            } finally {
                // Always runs, so the slider snaps to the level the system actually holds even
                // when the write was skipped or rejected.
                volumeDragging = false
                volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
            }
        },
        valueRange = 0f..maximumVolume.toFloat(),
        steps = (maximumVolume - 1).coerceAtLeast(0)
    )
    if (audioManager.isVolumeFixed) {
        Text(
            if (LocalAppLanguage.current == "en") {
                "Adjust the volume on the connected device."
            } else {
                "Ajuste o volume no dispositivo conectado."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp
        )
    }
    // Once set, the message is never cleared by this composable.
    if (volumeProtection.isNotBlank()) Text(
        volumeProtection,
        style = MaterialTheme.typography.bodySmall
    )
}
