/*
 * Embeds a TextureView in Compose as the camera preview and keeps the activity's texture reference
 * tied to that view's lifetime. The factory registers the view with the activity and installs a
 * PreviewSurfaceListener. Each update refreshes the accessibility label, sizes the surface buffer
 * to the runtime frame dimensions and reapplies the transform. Release detaches the preview.
 */
package br.com.calvizo.app

import android.view.TextureView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

class PreviewViewContent(private val activity: CameraActivity) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        AndroidView(
            modifier = modifier,
            factory = { context ->
                TextureView(context).apply {
                    contentDescription = if (activity.displayFront()) "Prévia vertical da câmera frontal" else "Prévia vertical da câmera traseira"
                    activity.texture = this
                    surfaceTextureListener = PreviewSurfaceListener(activity, this)
                }
            },
            update = { view ->
                view.contentDescription = if (activity.displayFront()) "Prévia vertical da câmera frontal" else "Prévia vertical da câmera traseira"
                view.surfaceTexture?.setDefaultBufferSize(
                    TripCameraRuntime.frameWidth,
                    TripCameraRuntime.frameHeight,
                )
                activity.transformPreview(view)
            },
            onRelease = { view ->
                // Only detach if this view is still the one the activity is previewing into
                if (activity.texture == view) {
                    activity.detachPreview()
                    // Cleared after detaching, so a later release of a replaced view fails the
                    // identity check and leaves the current preview running.
                    activity.texture = null
                }
            },
        )
    }
}
