/*
 * Renders the camera screen inside the app theme, resolving palette and dark mode from stored
 * preferences and from whether appearance access is allowed.
 */
package br.com.calvizo.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

internal class CameraActivityBody(private val activity: CameraActivity) {
    @Composable
    fun Content() {
        // Reruns the activity's camera effect whenever recording starts or stops or another
        // recording completes.
        LaunchedEffect(TripCameraRuntime.active, TripCameraRuntime.completedRevision) { cameraActivityEffect(activity) }
        val prefs = activity.getSharedPreferences("drivemax", Context.MODE_PRIVATE)
        val appTheme = BrushedThemeRules.resolve(
            prefs.getString("ui_palette", null),
            prefs.getString("ui_theme", "light"),
            EffectiveAccessRuntime.allows("appearance")
        )
        BrushedAppTheme(appTheme.appliedPalette, appTheme.dark) {
            CameraActivityContent(activity, prefs).Content()
        }
    }
}
