/*
 * Holds app-wide camera trip state as Compose snapshot values, so composables reading them
 * recompose on change. Recording changes are also pushed to registered plain callbacks, and
 * changes of the preview surface notify the single onPreviewChanged listener.
 */
package br.com.calvizo.app

import android.view.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object TripCameraRuntime {
    var active by mutableStateOf(false)
    private var recordingState by mutableStateOf(false)
    private val recordingObservers = mutableSetOf<() -> Unit>()
    var recording: Boolean
        get() = recordingState
        set(value) {
            // Equal assignments return early, so observers fire only on a real transition.
            if (value == recordingState) return
            recordingState = value
            // Iterates a copy so an observer can unsubscribe during notification without a
            // ConcurrentModificationException.
            recordingObservers.toList().forEach { observer -> observer() }
        }

    var audio by mutableStateOf(false)
    var front by mutableStateOf(false)
    var status by mutableStateOf("Pronto para gravar")
    var startedAt by mutableStateOf(0L)
    var completedRevision by mutableStateOf(0)
    /**
     * Plain field, not snapshot state, so writes trigger no recomposition.
     */
    var visible = false

    var frameWidth by mutableStateOf(1280)
    var frameHeight by mutableStateOf(720)
    var previewRotation by mutableStateOf(90)
    var sensorOrientation by mutableStateOf(90)

    private var previewSurface: Surface? = null
    var onPreviewChanged: (() -> Unit)? = null
    val preview: Surface? get() = previewSurface

    fun observeRecording(observer: () -> Unit): () -> Unit {
        recordingObservers += observer
        // The returned lambda unregisters this observer; registering the same lambda twice keeps
        // one entry.
        return { recordingObservers -= observer }
    }

    fun preview(surface: Surface?) {
        if (previewSurface == surface) return
        previewSurface = surface
        onPreviewChanged?.invoke()
    }
}
