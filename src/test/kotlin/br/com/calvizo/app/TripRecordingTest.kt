package br.com.calvizo.app

import android.Manifest
import android.os.Looper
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
        val auth = AuthRepository(SecureSessionStore(app))
        AccountAccessRepository(auth).run {
            signUp("camera@exemplo.example", "senha12345", "senha12345", "")
            confirmSignUp("camera@exemplo.example", backend.mailbox.getValue("camera@exemplo.example"))
        }
        auth.login("camera@exemplo.example", "senha12345")
        backend.markPaid("camera@exemplo.example", days = 30)
        EffectiveAccessRuntime.bind(app, auth)
        EffectiveAccessRuntime.refresh(force = true)
        val deadline = System.currentTimeMillis() + 10_000
        while (!EffectiveAccessRuntime.allows("camera") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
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
