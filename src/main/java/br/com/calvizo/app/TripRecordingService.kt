/*
 * Runs a foreground camera recording for a trip. An admitted START intent is checked against
 * access, visibility, permissions and notification state. The service then picks a camera and size
 * and prepares a MediaRecorder whose input surface feeds a camera2 capture session, together with
 * an optional preview surface. In loop mode each segment ends at its duration or size limit;
 * completeSegment closes it and hands it to a single writer thread that validates and stores it,
 * while a new recorder takes over. finishRecording is the one shutdown path: the stopping flag
 * makes it run once, and the writer's main-thread callback stops the service after the last file.
 * Callbacks run on the main looper, and sessionGeneration and recordingSessions let stale
 * callbacks be told apart from the current session.
 */
package br.com.calvizo.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.WindowManager

import androidx.core.app.NotificationManagerCompat

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TripRecordingService : Service() {
    companion object {
        const val START = "br.com.calvizo.camera.START"
        const val STOP = "br.com.calvizo.camera.STOP"
        const val HUB_STOP = "br.com.calvizo.camera.HUB_STOP_R317"
        const val HUB_STOP_EXTRA = "br.com.calvizo.camera.HUB_STOP_TICKET_R317"
        const val AUDIO = "audio"
        const val FRONT = "front"
        const val ROTATION = "rotation"
        const val CHANNEL = "drivemax_trip_recording"
        const val NOTIFICATION = 951
        /**
         * Test hooks are volatile because they are set from test code and read on the writer and
         * main threads. They are invoked only when BuildConfig.DEBUG is true.
         */
        @Volatile private var beforeVideoWriteForTest: (() -> Unit)? = null
        @Volatile private var videoWriteResultForTest: (() -> Unit)? = null
        /**
         * Shared by all instances. The begin, owns and end calls below decide whether a lease, a
         * writer result or teardown still belongs to the current recording.
         */
        private val recordingSessions = RecordingSessionOwner()

        /**
         * A snapshot of who controls the current recording. It is replaced through copy rather
         * than mutated, so readers on other threads always see a whole value through the volatile
         * field.
         */
        private data class ControlsOwner(
            val session: Any,
            val owner: String?,
            val requestKey: Any?,
            val phase: CameraHubR317.Phase
        )

        @Volatile private var controlsOwner: ControlsOwner? = null
        /**
         * Returns the owner only while recordingSessions still owns the stored session, so the
         * owner of an ended session is never reported. It is null when nothing is recording.
         */
        internal fun currentRecordingOwner(): String? = controlsOwner?.takeIf { recordingSessions.owns(it.session) }?.owner
        /**
         * Builds a lease from the snapshot. It yields null when the session is no longer owned or
         * when the owner is null.
         */
        internal fun currentHubLease(): CameraHubR317.Lease? = controlsOwner?.takeIf { recordingSessions.owns(it.session) }?.let { current ->
            current.owner?.let { CameraHubR317.Lease(current.session, it, current.requestKey, current.phase) }
        }
        internal fun getBeforeVideoWriteForTest() = beforeVideoWriteForTest
        internal fun setBeforeVideoWriteForTest(value: (() -> Unit)?) { beforeVideoWriteForTest = value }
        internal fun getVideoWriteResultForTest() = videoWriteResultForTest
        internal fun setVideoWriteResultForTest(value: (() -> Unit)?) { videoWriteResultForTest = value }
        /**
         * check throws IllegalStateException when neither the trip camera screen nor any hub
         * visibility is reported. Otherwise it only forwards the intent to startService.
         */
        fun startFromVisibleActivity(context: android.content.Context, request: Intent) {
            check(TripCameraRuntime.visible || CameraHubR317.visibility.any()) { "Camera admission must be visible" }
            context.startService(request)
        }
    }
    /**
     * Camera callbacks and writer results run through this handler, so the instance fields are
     * read and written on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread means finished segments are validated and saved in the order they were
     * queued.
     */
    private val writer: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Created on first use, after the service context is attached.
     */
    private val files by lazy { TripRecordingFiles(this) }
    private val notificationManager by lazy { getSystemService(NOTIFICATION_SERVICE) as NotificationManager }
    private var recorder: MediaRecorder? = null
    private var recordingOwner: String? = null
    private var recordingSession: Any? = null
    private var recordingAdmission: CameraStartAdmissionR313? = null
    private var recordingSurface: Surface? = null
    private var device: CameraDevice? = null
    private var capture: CameraCaptureSession? = null
    /**
     * The file the current recorder writes to. It is set by prepareRecorder and cleared by
     * completeSegment. finishRecording reads it to tell whether an unfinished file existed.
     */
    private var pending: File? = null
    /**
     * Read from camera_loop on each start. true gives one-minute segments that rotate; false gives
     * one file of up to 30 minutes.
     */
    private var looping = true
    /**
     * Minutes after TripCameraRules.retention. The value is passed to the store with each saved
     * segment.
     */
    private var retention = 15
    private var removeAccessObserver: (() -> Unit)? = null
    /**
     * true once start succeeded on the current recorder. It guards recorder.stop and turns on the
     * notification chronometer.
     */
    private var started = false
    private var rotating = false
    /**
     * Set only by finishRecording and never cleared, so an instance that is shutting down refuses
     * new starts and ignores further stop requests.
     */
    private var stopping = false
    /**
     * Raised by configureSession, completeSegment and finishRecording. A capture callback acts
     * only while the generation it captured still equals this value.
     */
    private var sessionGeneration = 0

    override fun onBind(intent: Intent?): Nothing? = null

    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(CHANNEL, uiText(this, "Gravação de viagem"), NotificationManager.IMPORTANCE_LOW).apply {
            description = uiText(this@TripRecordingService, "Gravação de viagem em andamento")
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Every exit returns START_NOT_STICKY, so after being killed the service is not restarted with
     * a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop takes effect only if consume accepts the extra for the current lease, user and
        // time. A rejected stop with nothing running stops just this start id.
        if (intent?.action == HUB_STOP) {
            if (CameraHubR317.stops.consume(
                    intent.getStringExtra(HUB_STOP_EXTRA), currentHubLease(),
                    EffectiveAccessRuntime.current().userId, android.os.SystemClock.elapsedRealtime())) {
                finishRecording("Gravação encerrada")
            } else if (!TripCameraRuntime.active && !stopping) stopSelf(startId)
            return START_NOT_STICKY
        }
        // The notification's stop action arrives here; finishRecording does nothing if a stop is
        // already under way.
        if (intent?.action == STOP) { finishRecording("Gravação encerrada"); return START_NOT_STICKY }
        // A null intent or unknown action stops the service.
        if (intent?.action != START) { stopSelf(); return START_NOT_STICKY }
        // When admitService returns null the start is dropped. The service stops only if nothing
        // is active or stopping, so a stray start never ends a running recording.
        val admitted = CameraStartHandoffR313.requests.admitService(
            intent.getStringExtra("br.com.calvizo.camera.START_ADMISSION_R313"),
            EffectiveAccessRuntime.current().userId,
            android.os.SystemClock.elapsedRealtime()) ?: run {
            if (!TripCameraRuntime.active && !stopping) stopSelf(startId)
            return START_NOT_STICKY
        }
        // A second start while one is running or still stopping is reported FAILED and leaves the
        // running session untouched.
        if (TripCameraRuntime.active || stopping) {
            CameraHubR317.starts.report(admitted.requestKey, null, CameraHubR317.Ack.FAILED)
            return START_NOT_STICKY
        }
        val audio = intent.getBooleanExtra(AUDIO, false)
        val preferences = getSharedPreferences("drivemax", MODE_PRIVATE)
        looping = preferences.getBoolean("camera_loop", true)
        retention = TripCameraRules.retention(preferences.getInt(
            "camera_retention_minutes", 15))
        // A missing channel counts as enabled, since null != IMPORTANCE_NONE.
        val notificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled() &&
            notificationManager.getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE
        // Every condition must pass and the admission must still match the current user. On
        // failure completedRevision is bumped so observers see the new status, FAILED is reported
        // and the service stops.
        if (!TripCameraRules.startAllowed(
                EffectiveAccessRuntime.allows("camera"),
                TripCameraRuntime.visible || CameraHubR317.visibility.any(),
                checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
                audio,
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED,
                notificationsEnabled,
            ) || !admitted.stillCurrent(EffectiveAccessRuntime.current().userId)) {
            TripCameraRuntime.status = "Abra a câmera no DriveMax e autorize as permissões para iniciar."
            TripCameraRuntime.completedRevision += 1
            CameraHubR317.starts.report(admitted.requestKey, null, CameraHubR317.Ack.FAILED)
            stopSelf(startId)
            return START_NOT_STICKY
        }
        try {
            // Bit flags combine. With audio, the camera and microphone bits are both set; without
            // it, only the camera bit is set.
            val type = ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
                (if (audio) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0)
            // Foreground starts before any camera work. From R on, the three-argument form
            // declares the service types.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) startForeground(NOTIFICATION, notification("Preparando câmera", audio), type)
            else startForeground(NOTIFICATION, notification("Preparando câmera", audio))
            // The session begins only after startForeground succeeded. If that call throws, the
            // catch reports FAILED and finishRecording finds no pending file, so it only clears
            // state and stops.
            recordingSession = recordingSessions.begin()
            recordingAdmission = admitted
            TripCameraRuntime.active = true
            TripCameraRuntime.startedAt = 0L
            TripCameraRuntime.recording = false
            TripCameraRuntime.audio = audio
            TripCameraRuntime.status = "Preparando câmera…"
            recordingOwner = admitted.owner
            // Set in PREPARING before the first report, so reportHub's lease already carries the
            // owner.
            recordingSession?.let { controlsOwner = ControlsOwner(it, recordingOwner, admitted.requestKey, CameraHubR317.Phase.PREPARING) }
            reportHub(CameraHubR317.Ack.PREPARING)
            // Reconfigures for a new preview only while a device and recorder surface exist and no
            // stop or rotation is running. Otherwise the next configureSession picks up the
            // current preview.
            TripCameraRuntime.onPreviewChanged = {
                if (device != null && recordingSurface != null && !stopping && !rotating) configureSession()
            }
            // Stops the recording when camera access, the signed-in user or notifications change.
            removeAccessObserver = EffectiveAccessRuntime.observe(this) {
                // Both branches require active, so callbacks that arrive after teardown do
                // nothing. The owner comparison ends a recording if a different user becomes
                // current.
                if (TripCameraRuntime.active && (!EffectiveAccessRuntime.allows("camera") ||
                        EffectiveAccessRuntime.current().userId != recordingOwner)) finishRecording("Gravação encerrada: acesso Premium indisponível")
                else if (TripCameraRuntime.active && !(NotificationManagerCompat.from(this).areNotificationsEnabled() &&
                        notificationManager.getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE)) {
                    finishRecording("Gravação encerrada: notificações desativadas")
                }
            }
            val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
            // Display rotation is 0 to 3, so ROTATION_270 (3) gives 270 degrees. This is only the
            // fallback when the intent has no ROTATION extra.
            val rotation = windowManager.defaultDisplay.rotation * 90
            // Checked again just before the camera work, since stopping or the current user may
            // have changed since admission.
            if (stopping || !admitted.stillCurrent(EffectiveAccessRuntime.current().userId)) {
                finishRecording("Gravação cancelada: a sessão mudou")
            } else prepare(audio, admitted.selectedFront(intent.getBooleanExtra(FRONT, false)), intent.getIntExtra(ROTATION, rotation))
        } catch (_: Exception) {
            // This also catches exceptions from prepare: no matching camera, no size, too little
            // space or recorder setup errors.
            CameraHubR317.starts.report(admitted.requestKey, null, CameraHubR317.Ack.FAILED)
            finishRecording("Não foi possível iniciar. Confira permissões, espaço livre e uso da câmera por outro aplicativo.")
        }
        return START_NOT_STICKY
    }

    private fun prepare(audio: Boolean, front: Boolean, rotation: Int) {
        val manager = getSystemService(CAMERA_SERVICE) as CameraManager
        // Takes the first camera whose LENS_FACING matches. A camera without that value never
        // matches, and when none match an IllegalStateException aborts the start.
        val id = manager.cameraIdList.firstOrNull { manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK } ?: throw IllegalStateException("Câmera indisponível")
        val characteristics = manager.getCameraCharacteristics(id)
        TripCameraRuntime.front = front
        val sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(MediaRecorder::class.java) ?: emptyArray()
        // Example: for 1920x1080, 1280x720 and 640x480, the filter keeps 1280x720 and 640x480 and
        // picks 1280x720 by area. If only 1920x1080 and 3840x2160 exist, the smallest, 1920x1080,
        // is used.
        val size = sizes.filter { it.width <= 1280 && it.height <= 720 }.maxByOrNull { it.width * it.height }
            ?: sizes.minByOrNull { it.width * it.height } ?: throw IllegalStateException("Formato indisponível")
        TripCameraRuntime.frameWidth = size.width
        TripCameraRuntime.frameHeight = size.height
        // Defaults to 90 when the camera reports no orientation. The derived previewRotation is
        // also the recorder's orientation hint.
        TripCameraRuntime.sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        TripCameraRuntime.previewRotation = TripCameraRules.orientation(TripCameraRuntime.sensorOrientation, rotation, front)
        // The recorder is prepared before the camera opens, so its surface exists when onOpened
        // calls configureSession. A failure here throws before any camera is opened.
        prepareRecorder(audio)
        manager.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(opened: CameraDevice) {
                // A camera that opens after a stop, or for an admission no longer current, is
                // closed at once.
                if (stopping || !TripCameraRuntime.active) { opened.close(); return }
                if (recordingAdmission?.stillCurrent(EffectiveAccessRuntime.current().userId) != true) {
                    opened.close(); finishRecording("Gravação cancelada: a sessão mudou"); return
                }
                device = opened; configureSession()
            }
            // finishRecording ignores repeat calls, so several camera errors end the recording
            // only once.
            override fun onDisconnected(opened: CameraDevice) { opened.close(); finishRecording("Câmera desconectada. Gravação encerrada") }
            override fun onError(opened: CameraDevice, error: Int) { opened.close(); finishRecording("Câmera indisponível. Verifique se outro aplicativo está usando a câmera") }
        }, main)
    }

    private fun prepareRecorder(audio: Boolean) {
        // Half the free bytes go to fileLimit; for example, 8 GB free passes 4 GB. A null result
        // throws, which aborts a start or, during rotation, ends the recording.
        val max = TripCameraRules.fileLimit(files.freeBytes() / 2) ?: throw IllegalStateException("Espaço insuficiente")
        // Created before the recorder is configured. If a later step throws, pending stays set and
        // finishRecording reports an interrupted, unvalidated file.
        pending = files.createPending()
        val media = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()
        recorder = media
        // The setter order follows MediaRecorder's states: sources, then output format, then file,
        // encoders and size, then prepare. Calls out of order throw IllegalStateException.
        media.apply {
            if (audio) setAudioSource(MediaRecorder.AudioSource.MIC)
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(pending!!.absolutePath)
            // At 4,000,000 bit/s, one minute of video is about 240,000,000 bits, or 30 MB.
            setVideoEncodingBitRate(4_000_000); setVideoFrameRate(30)
            setVideoSize(TripCameraRuntime.frameWidth, TripCameraRuntime.frameHeight)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            if (audio) { setAudioEncodingBitRate(96_000); setAudioSamplingRate(44_100); setAudioEncoder(MediaRecorder.AudioEncoder.AAC) }
            setOrientationHint(TripCameraRuntime.previewRotation)
            // 60,000 ms per loop segment; 1,800,000 ms, thirty minutes, for a single file.
            setMaxDuration(if (looping) 60_000 else 30 * 60_000)
            setMaxFileSize(max)
            // Both limits are handled alike: loop mode rotates to a new file, otherwise the
            // recording finishes and keeps what it has.
            setOnInfoListener { _, event, _ -> when (event) {
                MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED,
                MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED ->
                    if (looping) rotateSegment() else finishRecording("Gravação salva: limite do arquivo atingido")
            }}
            setOnErrorListener { _, _, _ -> finishRecording("A gravação foi interrompida pela câmera") }
            prepare()
            // A surface video source is only valid after prepare(). configureSession returns early
            // while this is null.
            recordingSurface = surface
        }
    }

    /**
     * Stops the capture first so no frames reach a stopping recorder, then stops the recorder only
     * if started, since stop before start throws. It returns the completed file only when stop and
     * files.complete both succeed; pending is cleared either way. The generation bump makes
     * in-flight configure callbacks close their session.
     */
    private fun completeSegment(): File? {
        sessionGeneration += 1
        TripCameraRuntime.recording = false
        runCatching { capture?.stopRepeating() }
        runCatching { capture?.abortCaptures() }
        // A stop that throws, such as one with no frames encoded, gives false, so the file is not
        // completed.
        val stopped = if (started) runCatching { recorder?.stop(); true }.getOrDefault(false) else false
        runCatching { capture?.close() }
        capture = null
        runCatching { recorder?.reset() }
        runCatching { recorder?.release() }
        recorder = null
        recordingSurface = null
        started = false
        val file = pending
        val complete = if (stopped && file != null) runCatching { files.complete(file, true) }.getOrNull() else null
        pending = null
        return complete
    }

    /**
     * Owner, session and completion time are captured before the job is queued, so later field
     * changes don't affect it. With no owner nothing is saved or posted.
     */
    private fun queueVideo(file: File, ending: Boolean, message: String = "") {
        val owner = recordingOwner ?: return
        val session = recordingSession
        val completedAt = System.currentTimeMillis()
        writer.execute {
            // saved is true only when both metadata checks pass and the store's save does not
            // throw; check throws on a zero value.
            val saved = runCatching {
                if (BuildConfig.DEBUG) beforeVideoWriteForTest?.invoke()
                // Only files with a readable duration and video height are saved.
                MediaMetadataRetriever().run {
                    try {
                        setDataSource(file.absolutePath)
                        val duration = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                        check(duration > 0L)
                        val frameHeight = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
                        check(frameHeight > 0)
                    } finally { release() }
                }
                VideoMaxStore(this, owner).save(file, looping, retention, completedAt)
            }.isSuccess
            // Called whether or not the save succeeded.
            VideoFileCoordination.release(owner, file.name)
            // Results for a session that recordingSessions no longer owns are dropped on the main
            // thread.
            main.post {
                if (BuildConfig.DEBUG) videoWriteResultForTest?.invoke()
                if (!recordingSessions.owns(session)) return@post
                TripCameraRuntime.completedRevision += 1
                // The last file of a finishRecording. The service stops only now, after the status
                // records the save outcome.
                if (ending) {
                    TripCameraRuntime.active = false
                    TripCameraRuntime.recording = false
                    TripCameraRuntime.status = message + if (saved) " · salvo em Vídeos/VideoMAX" else " · original preservado no DriveMax; falha ao salvar em VideoMAX"
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                } else if (!saved && !stopping) {
                    finishRecording("Gravação interrompida: não foi possível salvar em VideoMAX. Original preservado")
                }
            }
        }
    }

    /**
     * rotating blocks re-entry while the old segment closes and the new recorder starts.
     */
    private fun rotateSegment() {
        if (stopping || rotating) return
        rotating = true
        updateHubPhase(CameraHubR317.Phase.ROTATING)
        val completed = completeSegment()
        // null means the segment could not be stopped or completed. rotating is cleared first so
        // that state is consistent when finishRecording runs.
        if (completed == null) { rotating = false; finishRecording("Trecho interrompido; arquivo parcial preservado"); return }
        queueVideo(completed, false)
        // started is false after completeSegment, so onConfigured starts the new recorder.
        // startedAt is left as it is.
        try { prepareRecorder(TripCameraRuntime.audio); rotating = false; configureSession() }
        catch (_: Exception) { rotating = false; finishRecording("Gravação encerrada: espaço ou câmera indisponível") }
    }

    /**
     * Does nothing without an open device and a recorder surface. previewAllowed false, or an
     * invalid preview surface, leaves the preview out.
     */
    private fun configureSession(previewAllowed: Boolean = true) {
        val activeDevice = device ?: return
        val selectedRecorderSurface = recordingSurface ?: return
        val preview = TripCameraRuntime.preview?.takeIf { previewAllowed && it.isValid }
        val surfaces = listOfNotNull(selectedRecorderSurface, preview)
        // Example: if this captures 4 and a rotation raises the counter to 5 before onConfigured,
        // this session is closed unused.
        val generation = ++sessionGeneration
        try {
            activeDevice.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    // Sessions from an older generation are closed without touching the recorder.
                    if (stopping || generation != sessionGeneration) return session.close()
                    // Stored before the checks so completeSegment can stop and close it even if a
                    // check below ends the recording.
                    capture = session
                    try {
                        if (recordingAdmission?.stillCurrent(EffectiveAccessRuntime.current().userId) != true) {
                            finishRecording("Gravação cancelada: a sessão mudou")
                            return
                        }
                        session.setRepeatingRequest(activeDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                            surfaces.forEach(::addTarget)
                            set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                        }.build(), null, main)
                        // Only a new recorder starts here. Reconfiguring after a preview change
                        // just replaces the repeating request.
                        if (!started) {
                            recorder!!.start(); started = true; TripCameraRuntime.recording = true
                            updateHubPhase(CameraHubR317.Phase.RECORDING)
                            reportHub(CameraHubR317.Ack.RECORDING)
                            // Kept across segments so elapsed time counts from the first segment.
                            if (TripCameraRuntime.startedAt == 0L) TripCameraRuntime.startedAt = SystemClock.elapsedRealtime()
                            TripCameraRuntime.status = "Gravando viagem"
                            notificationManager.notify(NOTIFICATION, notification("Gravando viagem", TripCameraRuntime.audio))
                        }
                    } catch (_: Exception) {
                        // A failure with a preview retries without it; a failure without one ends
                        // the recording.
                        if (preview != null) configureSession(previewAllowed = false)
                        else finishRecording("A câmera não conseguiu iniciar a gravação")
                    }
                }
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    session.close()
                    // A stale or stopping session is only closed.
                    if (generation != sessionGeneration || stopping) return
                    // Retry without the preview surface before giving up.
                    if (preview != null) configureSession(previewAllowed = false)
                    else finishRecording("Formato de gravação não disponível nesta câmera")
                }
            }, main)
        } catch (_: Exception) {
            // createCaptureSession throwing synchronously takes the same fallback.
            if (preview != null) configureSession(previewAllowed = false)
            else finishRecording("Não foi possível configurar a câmera")
        }
    }

    private fun notification(text: String, audio: Boolean): Notification {
        // Opens CameraActivity; the stop intent delivers STOP to this service. Both are immutable.
        val open = PendingIntent.getActivity(this, NOTIFICATION, Intent(this, CameraActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val stop = PendingIntent.getService(this, 952, Intent(this, TripRecordingService::class.java).setAction(STOP), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Only "en" gives English text; any other value, including the default "pt", gives
        // Portuguese.
        val language = getSharedPreferences("drivemax", MODE_PRIVATE).getString("ui_language", "pt")
        val option = when {
            language == "en" && audio -> "with audio"
            language == "en" -> "without audio"
            audio -> "com áudio"
            else -> "sem áudio"
        }
        val builder = Notification.Builder(this, CHANNEL)
        return builder.setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle(uiText(this, "DriveMax · câmera ligada"))
            .setContentText("${uiText(this, text)} · ${option}")
            .setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_PUBLIC).setContentIntent(open)
            .addAction(Notification.Action.Builder(android.R.drawable.ic_media_pause, uiText(this, "Parar gravação"), stop).build())
            .setWhen(if (started && TripCameraRuntime.startedAt != 0L) System.currentTimeMillis() - (SystemClock.elapsedRealtime() - TripCameraRuntime.startedAt) else System.currentTimeMillis())
            .setUsesChronometer(started).build()
    }

    /**
     * Runs at most once per instance. When a completed file exists, stopping the service is left
     * to queueVideo's main-thread callback.
     */
    private fun finishRecording(message: String) {
        if (stopping) return
        stopping = true; sessionGeneration += 1
        updateHubPhase(CameraHubR317.Phase.STOPPING)
        reportHub(CameraHubR317.Ack.STOPPING)
        // The preview callback and access observer are removed before teardown so neither can
        // re-enter configureSession or finishRecording.
        TripCameraRuntime.onPreviewChanged = null
        removeAccessObserver?.invoke(); removeAccessObserver = null
        // Read before completeSegment clears pending.
        val hadPending = pending != null
        val completed = completeSegment()
        runCatching { device?.close() }
        device = null
        TripCameraRuntime.recording = false
        // Example: a recorder that never started leaves pending set but completes nothing, so the
        // status is the message plus the interrupted-file note.
        TripCameraRuntime.status = when {
            completed != null -> "Salvando vídeo em VideoMAX…"
            hadPending -> "$message · arquivo interrompido, não validado"
            else -> message
        }
        // With no completed file there is nothing to wait for, so the service stops immediately.
        if (completed != null) queueVideo(completed, true, message)
        else {
            TripCameraRuntime.active = false
            TripCameraRuntime.completedRevision += 1
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Covers destruction without a prior stop, running the same teardown when a session,
        // recorder or device is still held.
        if (!stopping && (recordingSessions.owns(recordingSession) || recorder != null || device != null)) {
            finishRecording("Gravação encerrada pelo Android")
        }
        // When end returns true, stop tracking and this instance's controls snapshot are cleared
        // along with the runtime flags.
        if (recordingSessions.end(recordingSession)) {
            CameraHubR317.stops.end(recordingSession)
            if (controlsOwner?.session == recordingSession) controlsOwner = null
            TripCameraRuntime.active = false
            TripCameraRuntime.recording = false
        }
        // shutdown refuses new jobs, but jobs already queued still run.
        writer.shutdown()
        super.onDestroy()
    }

    private fun updateHubPhase(phase: CameraHubR317.Phase) {
        // Changes only a snapshot that belongs to this instance's session, and copy keeps the
        // other fields.
        controlsOwner?.takeIf { it.session == recordingSession }?.let { controlsOwner = it.copy(phase = phase) }
    }

    private fun reportHub(ack: CameraHubR317.Ack) {
        // The lease is null once the session is no longer owned or has no owner.
        CameraHubR317.starts.report(recordingAdmission?.requestKey, currentHubLease(), ack)
    }
}
