/*
 * Routes TextureView surface events to the activity: a new surface attaches the preview, a size
 * change reapplies the view transform, and destruction detaches the preview.
 */
package br.com.calvizo.app

import android.graphics.SurfaceTexture
import android.view.TextureView

class PreviewSurfaceListener(
    private val activity: CameraActivity,
    private val view: TextureView,
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = activity.attachPreview(surface)
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = activity.transformPreview(view)
    /**
     * Returning true tells TextureView to release the SurfaceTexture itself once this callback
     * returns, after detachPreview has run.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean { activity.detachPreview(); return true }
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
}
