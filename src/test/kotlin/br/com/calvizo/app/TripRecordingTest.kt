package br.com.calvizo.app

import android.Manifest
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
        camera.requestStart()
        val request = shadowOf(app).nextStartedService
        assertEquals("br.com.calvizo.camera.START", request.action)
        Robolectric.buildService(TripRecordingService::class.java, request).create().startCommand(0, 1)

        assertFalse(TripCameraRuntime.active)
        assertTrue(TripCameraRuntime.status.startsWith("Não foi possível iniciar."))
    }
}
