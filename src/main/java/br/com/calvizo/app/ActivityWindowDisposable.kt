/*
 * Undoes window protections when a Compose disposable effect ends, clearing the secure flag and
 * re-allowing overlay windows; a null activity or window makes this do nothing.
 */
package br.com.calvizo.app

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class ActivityWindowDisposable(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // setHideOverlayWindows exists only from API 31.
        if (Build.VERSION.SDK_INT >= 31) {
            activity?.window?.setHideOverlayWindows(false)
        }
    }
}
