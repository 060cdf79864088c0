/*
 * Keeps a Compose state of StartControlState current and, separately, decides whether a missing
 * reader is reported as disconnected. rememberSignalControlState rereads through the caller's read
 * function on signal-control events, on changes to the three watched preference keys, on lifecycle
 * start or resume, and when refreshToken changes, always writing on the main thread.
 * checkReaderConnection waits the reader's grace period before rereading and reporting.
 * ReaderConnectionRecoveryEffect runs that check inside a LaunchedEffect that restarts whenever a
 * relevant state field or the resumed flag changes.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay

/**
 * A change to any other preference key is ignored; a null key, which the listener can receive when
 * preferences are cleared, also triggers a reread.
 */
private val signalControlKeys = setOf("auto_read_enabled", "auto_read_consent", "auto_ocr_consent")

@Composable
fun rememberSignalControlState(
    prefs: SharedPreferences,
    lifecycle: Lifecycle? = null,
    refreshToken: Any? = null,
    read: () -> StartControlState
): State<StartControlState> {
    val latestRead by rememberUpdatedState(read)
    // Keyed on prefs and lifecycle, so passing a new instance of either discards the old state and
    // reads again.
    val state = remember(prefs, lifecycle) { mutableStateOf(read()) }

    DisposableEffect(prefs, lifecycle) {
        val mainHandler = Handler(Looper.getMainLooper())
        var active = true

        // Listeners may fire off the main thread, so those reads are posted to the main looper;
        // the active flag stops a reread, including one still queued, from writing after disposal.
        fun refresh() {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (active) state.value = latestRead()
            } else {
                mainHandler.post {
                    if (active) state.value = latestRead()
                }
            }
        }

        val unregisterSignalControlListener = SignalControlEvents.observe { refresh() }
        val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key in signalControlKeys) refresh()
        }
        val lifecycleListener = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME || event == Lifecycle.Event.ON_START) refresh()
        }

        prefs.registerOnSharedPreferenceChangeListener(preferenceListener)
        lifecycle?.addObserver(lifecycleListener)
        // Catches any change made between the initial remember and the listener registration
        // above.
        refresh()

        onDispose {
            active = false
            unregisterSignalControlListener()
            prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener)
            lifecycle?.removeObserver(lifecycleListener)
            // Drops reads that were posted but have not run yet.
            mainHandler.removeCallbacksAndMessages(null)
        }
    }

    // Also runs on first composition; changing refreshToken forces a reread without any listener
    // event.
    LaunchedEffect(refreshToken) {
        state.value = latestRead()
    }
    return state
}

/** Waits the reader's grace period, rereads control state and only then notifies disconnection. */
internal suspend fun checkReaderConnection(
    start: StartControlState,
    resumed: Boolean,
    readCurrent: () -> StartControlState,
    stillResumed: () -> Boolean,
    onConnected: () -> Unit,
    onDisconnected: (StartControlState) -> Unit,
    onCancelled: () -> Unit,
    wait: suspend (Long) -> Unit = { delay(it) }
) {
    // An available reader is reported at once, with no wait.
    if (start.readerAvailable) {
        onConnected()
        return
    }
    if (ReaderReconnectRules.afterGrace(start) == ReaderReconnectRules.Action.NONE) {
        onCancelled()
        return
    }
    // When not resumed, returns without calling any callback.
    if (!resumed) return
    wait(ReaderReconnectRules.graceFor(start))
    // If the screen paused during the wait, no callback is made; the effect reruns when resumed
    // changes.
    if (!stillResumed()) return
    val current = readCurrent()
    when {
        current.readerAvailable -> onConnected()
        ReaderReconnectRules.afterGrace(current) != ReaderReconnectRules.Action.NONE -> onDisconnected(current)
        else -> onCancelled()
    }
}

@Composable
fun ReaderConnectionRecoveryEffect(
    state: StartControlState,
    resumed: Boolean,
    readCurrent: () -> StartControlState,
    stillResumed: () -> Boolean = { resumed },
    onConnected: () -> Unit,
    onDisconnected: (StartControlState) -> Unit,
    onCancelled: () -> Unit = {}
) {
    val latestRead by rememberUpdatedState(readCurrent)
    val latestResumed by rememberUpdatedState(stillResumed)
    val latestConnected by rememberUpdatedState(onConnected)
    val latestDisconnected by rememberUpdatedState(onDisconnected)
    val latestCancelled by rememberUpdatedState(onCancelled)
    // Any key change cancels a pending wait and starts a new check from the fresh state.
    LaunchedEffect(
        state.requested,
        state.readerAvailable,
        state.accessibilityEnabled,
        state.readingConsent,
        state.ocrConsent,
        state.overlayAllowed,
        state.blocked,
        resumed
    ) {
        // The lambdas read the latest callbacks, so recomposition with new lambdas does not
        // restart the wait.
        checkReaderConnection(
            start = state,
            resumed = resumed,
            readCurrent = { latestRead() },
            stillResumed = { latestResumed() },
            onConnected = { latestConnected() },
            onDisconnected = { latestDisconnected(it) },
            onCancelled = { latestCancelled() }
        )
    }
}
