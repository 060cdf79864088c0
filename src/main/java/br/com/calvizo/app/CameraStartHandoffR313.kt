/*
 * Intent extra keys plus one shared CameraStartRequestsR313 instance for the whole process.
 */
package br.com.calvizo.app

internal object CameraStartHandoffR313 {
    const val HUB_EXTRA = "br.com.calvizo.camera.HUB_START_R313"
    const val SERVICE_EXTRA = "br.com.calvizo.camera.START_ADMISSION_R313"

    val requests = CameraStartRequestsR313()
}
