/*
 * Stores in activity.requestedFrontOverride whatever frontOverride.observe returns for the
 * runtime's active flag and completed revision.
 */
package br.com.calvizo.app

class PreviewObserverAction(private val activity: CameraActivity) {
    fun run() {
        activity.requestedFrontOverride = activity.frontOverride.observe(
            TripCameraRuntime.active,
            TripCameraRuntime.completedRevision,
        )
    }
}
