/*
 * Forwards system broadcasts to the overlay; a screen-off also reaches the refresh branch, since
 * only a configuration change skips refresh.
 */
package br.com.calvizo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DriveMaxFloatingBrandChangesReceiver(
    private val owner: DriveMaxFloatingBrandOverlay
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == Intent.ACTION_SCREEN_OFF) {
            owner.cancelIconGestures()
        }
        if (intent?.action == Intent.ACTION_CONFIGURATION_CHANGED) {
            owner.hideWindows()
            // The re-show is posted to the main handler and re-checked there, so a closed,
            // unrequested or own-app-hidden overlay stays hidden; if show throws, the windows are
            // hidden again.
            owner.main.post {
                if (!owner.closed && owner.presentationRequested && !FloatingHubOwnAppVisibilityR325.visible) {
                    runCatching { owner.show() }.onFailure { owner.hideWindows() }
                }
            }
        } else {
            owner.refresh()
        }
    }
}
