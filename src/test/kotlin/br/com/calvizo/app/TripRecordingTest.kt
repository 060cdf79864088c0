/*
 * Runs CameraActivity and TripRecordingService under Robolectric for a signed-in paid driver with
 * camera and notification permissions granted. Robolectric records a started service without
 * running it. So the activity's request is taken from the shadow application and passed to a
 * service built by hand. Results are read from the shared TripCameraRuntime object. With no
 * camera, the runtime must end inactive with a failure status. With a front camera registered, it
 * records, the screen's recorded time counts up from zero, and a STOP command ends it.
 */
package br.com.calvizo.app

import android.Manifest
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import br.com.calvizo.backend.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TripRecordingTest {
    private val backend = BackendStandIn.start()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = backend.stop()

    @Test
    fun aRecordingRequestReachesTheServiceAndEndsInItsFailedStateWithoutACamera() {
        signInPaidDriver(backend, app, "camera@exemplo.example")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)

        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        // The activity is expected to ask for the service rather than record by itself.
        camera.requestStart()
        val request = shadowOf(app).nextStartedService
        assertEquals("br.com.calvizo.camera.START", request.action)
        Robolectric.buildService(TripRecordingService::class.java, request).create().startCommand(0, 1)

        assertFalse(TripCameraRuntime.active)
        assertTrue(TripCameraRuntime.status.startsWith("Não foi possível iniciar."))
    }

    @Test
    fun theRecordedTimeCountsFromZeroWhileTheFrontCameraRecords() {
        signInPaidDriver(backend, app, "gravando@exemplo.example")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        // Gives the shadow CameraManager one front-facing camera, id "1", with a single 1280×720
        // output size.
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(front).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(1280, 720)).build())
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", front)

        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        camera.requestStart()
        // This start uses startId 1; the STOP below uses startId 2 on the same instance.
        val service = Robolectric.buildService(TripRecordingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(TripCameraRuntime.status, TripCameraRuntime.recording)
        // The time is the text just before the "TEMPO GRAVADO" label in screen order. A missing
        // label gives index -2, which throws.
        fun recorded() = screenTexts(camera).let { it[it.indexOf("TEMPO GRAVADO") - 1] }
        assertEquals("00:00:00", recorded())
        // Advancing the looper clock alone is not enough; settle keeps polling for up to 15 s of
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // The screen's one-second tick waits on the coroutine clock, which runs in real time.
        settle { recorded() == "00:00:05" }
        assertEquals("00:00:05", recorded())

        // Stopped, the recording is saved off the main thread and the runtime ends inactive.
        service.get().onStartCommand(Intent(app, TripRecordingService::class.java).setAction(TripRecordingService.STOP), 0, 2)
        settle { !TripCameraRuntime.active }
        // Both flags must be false.
        assertFalse(TripCameraRuntime.recording || TripCameraRuntime.active)
    }
}
