/*
 * Undoes window protections when a Compose effect is disposed: it clears FLAG_SECURE and allows
 * overlay windows again, and does nothing when the activity is null.
 */
package br.com.calvizo.app

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

private class ActivityFlagsDisposable(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Window.setHideOverlayWindows exists only from API 31.
        if (Build.VERSION.SDK_INT >= 31) {
            activity?.window?.setHideOverlayWindows(false)
        }
    }
}
