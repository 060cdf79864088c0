/*
 * Hosts the camera screen: it keeps Compose state for the recording options, runs the
 * start-recording handshake and handles exporting and deleting saved videos. A start begins either
 * from a hub intent extra or from requestStart. advanceStartRequest then checks permissions and
 * access, and the request's next() answer leads to a permission dialog, a cancellation or
 * startRecording, which launches TripRecordingService. Export and delete jobs run one at a time on
 * filesExecutor and post their results back on the UI thread. The account is checked before each
 * job, during it and after it. Lifecycle callbacks set TripCameraRuntime.visible, attach or
 * release the preview Surface and cancel any pending start.
 */
package br.com.calvizo.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Surface
import android.view.TextureView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import java.io.File
import java.util.concurrent.Executors

/** Atividade visível necessária para pré-visualização e gravação da câmera. */
class CameraActivity : ComponentActivity() {
  /**
   * sound adds RECORD_AUDIO to requiredPermissions and is sent as the "audio" extra; front is only
   * the fallback passed to request.selectedFront.
   */
  internal var sound by mutableStateOf(false); internal var front by mutableStateOf(true)
  /**
   * The start request that owns the open permission dialog; the result callback takes it and
   * clears it.
   */
  private var permissionRequest: CameraStartRequestR313? = null
  /**
   * Loaded from preferences in onCreate; the stored retention goes through
   * TripCameraRules.retention and defaults to 15.
   */
  internal var looping by mutableStateOf(true); internal var retention by mutableIntStateOf(15)
  /**
   * True while the permission dialog is open; it blocks new starts and hub starts, and it stops
   * onPause from cancelling the request.
   */
  internal var permissionBusy by mutableStateOf(false)
    private set
  internal var message by mutableStateOf("")
    private set
  internal var allowed by mutableStateOf(false)
    private set
  internal var owner: String? by mutableStateOf(null)
    private set
  /**
   * The one start in flight. Callbacks compare against it with === so that a stale request cannot
   * start recording.
   */
  private var startRequest: CameraStartRequestR313? = null
  /**
   * Incremented after every delete job, whatever its result.
   */
  internal var listRevision by mutableIntStateOf(0)
  /**
   * Stays true from the moment a picker launches until its background job ends. Together with
   * deleting it keeps export and delete from overlapping.
   */
  internal var exporting by mutableStateOf(false)
    private set
  internal var deleting by mutableStateOf(false)
    private set
  internal val frontOverride = CameraFrontPresentationR316.Override()
  /**
   * Result of frontOverride.begin for a hub start; it is reset by cancelStartRequest and read by
   * displayFront.
   */
  internal var requestedFrontOverride by mutableStateOf(false)
  /**
   * Keeps the single-export target while the document picker is open; it is saved in instance
   * state so that a recreated activity can finish the export.
   */
  private var exportName: String? = null; private var exportOwner: String? = null
  /**
   * batchExport does the same for folder export; removeAccessObserver unsubscribes in onDestroy;
   * permissionNames is the exact set requested, compared with the dialog result.
   */
  private var batchExport: VideoFileRequest? = null; private var removeAccessObserver: (() -> Unit)? = null; private var permissionNames: Set<String> = emptySet()
  private var preview: Surface? = null
  internal var texture: TextureView? = null
  /**
   * A single thread, so file jobs run in the order they were submitted; it is shut down in
   * onDestroy.
   */
  private val filesExecutor = Executors.newSingleThreadExecutor()
  /**
   * Takes and clears the pending request and names first, so a repeated result cannot reuse them.
   */
  private val permission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
    val completed = permissionRequest; permissionRequest = null; val expected = permissionNames; permissionNames = emptySet()
    permissionBusy = false
    if (completed != null) {
      // Every requested name must be granted in this result, and every currently required
      // permission must still be held. An empty set counts as refusal. For example, if sound was
      // enabled after the request, RECORD_AUDIO is required but was never asked for, so the start
      // is refused.
      val start = expected.isNotEmpty() && expected.all { result[it] == true } && requiredPermissions().all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
      // Goes ahead only if the completed request is still current and it accepts the result for
      // the current user and time.
      if (completed === startRequest && completed.permissionResult(start, EffectiveAccessRuntime.current().userId, SystemClock.elapsedRealtime())) advanceStartRequest()
      else { completed.cancel(); if (completed === startRequest) cancelStartRequest()
        message = "A solicitação foi cancelada ou as permissões não foram autorizadas. A gravação não foi iniciada."}
    }
  }
  private val export = registerForActivityResult(ActivityResultContracts.CreateDocument("video/mp4")) { uri ->
    val name = exportName; val exportedOwner = exportOwner; exportName = null; exportOwner = null
    // A null uri means the picker was dismissed. The copy also needs the account that launched the
    // picker to still be active.
    if (uri != null && name != null && exportedOwner != null && exportedOwner == EffectiveAccessRuntime.current().userId){
      exporting = true
      filesExecutor.execute {
        val result = runCatching { TripRecordingFiles(this@CameraActivity, exportedOwner).export(name, uri) }
        runOnUiThread { exporting = false
          // The account is checked again after the copy, because it may have changed while the job
          // ran.
          message = if (exportedOwner != EffectiveAccessRuntime.current().userId) "A conta mudou. A operação foi interrompida."
          else if (result.isSuccess) "Cópia exportada para o destino escolhido." else "Não foi possível exportar. O original permanece no DriveMax."
        }
      }
    } else exporting = false
  }
  private val exportFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
    val request = batchExport; batchExport = null
    if (uri == null || request == null || !owns(request)) { exporting = false; return@registerForActivityResult }
    filesExecutor.execute {
      // owns(request) is passed as a test so exportMany can stop partway through the batch when
      // the account changes.
      val result = runCatching { TripRecordingFiles(this, request.owner).exportMany(request, uri) { owns(request) } }
      runOnUiThread { exporting = false
        // Unprocessed = names.size - saved - failed. For example, 10 names with 4 saved and 1
        // failed gives 5 not processed.
        message = if (!owns(request)) "A conta mudou. A operação foi interrompida."
          else if (result.isSuccess) result.getOrThrow().let { report ->
            if (report.accountChanged) "Download interrompido por mudança de conta. Vídeos baixados: ${report.saved}. Falhas: ${report.failed}. Não processados: ${request.names.size - report.saved - report.failed}."
            else "Vídeos baixados: ${report.saved}. Falhas: ${report.failed}. Os originais permanecem no DriveMax."
          } else "Não foi possível baixar os vídeos. Os originais permanecem no DriveMax."
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState); enableEdgeToEdge()
    // The observer is given advanceStartRequest as its callback.
    lifecycle.addObserver(CameraStartResumeObserverR314 { advanceStartRequest() })
    val prefs = getSharedPreferences("drivemax", MODE_PRIVATE)
    looping = prefs.getBoolean("camera_loop", true); retention = TripCameraRules.retention(prefs.getInt("camera_retention_minutes", 15))
    exportName = savedInstanceState?.getString("exportName"); exportOwner = savedInstanceState?.getString("exportOwner")
    // A failing VideoFileRequest construction leaves batchExport null; a missing names list
    // becomes empty.
    batchExport = runCatching { savedInstanceState?.getString("batchOwner")?.let { VideoFileRequest(it, savedInstanceState.getStringArrayList("batchNames") ?: emptyList()) } }.getOrNull()
    // Restored as busy if a picker result is still outstanding after recreation.
    exporting = exportName != null || batchExport != null
    // On every access change, any pending start is cancelled if camera access is gone or the
    // request's identity is no longer current.
    removeAccessObserver = EffectiveAccessRuntime.observe(this) {
      allowed = EffectiveAccessRuntime.allows("camera"); owner = EffectiveAccessRuntime.current().userId
      if (startRequest != null && (!allowed || !startRequest!!.identityCurrent(owner, SystemClock.elapsedRealtime()))) cancelStartRequest()
    }
    // Assigned directly so the first content does not depend on the observer having fired.
    allowed = EffectiveAccessRuntime.allows("camera"); owner = EffectiveAccessRuntime.current().userId
    // recreated=true makes a hub extra in a restored intent be discarded instead of replayed.
    receiveHubStart(intent, savedInstanceState != null)
    setContent { AppLanguageProvider(this) {
      CameraContent(this) }
    } }
  /**
   * Pending starts never survive a state save; only the export targets are written.
   */
  override fun onSaveInstanceState(outState: Bundle) { cancelStartRequest(); outState.putString("exportName", exportName); outState.putString("exportOwner", exportOwner); batchExport?.let { outState.putString("batchOwner", it.owner); outState.putStringArrayList("batchNames", ArrayList(it.names)) }
    super.onSaveInstanceState(outState) }
  /**
   * Used before launching, in callbacks and as the continue-test passed to file jobs.
   */
  internal fun owns(request: VideoFileRequest) = EffectiveAccessRuntime.current().userId == request.owner

  @Composable
  private fun RecordingRow(file: File, busy: Boolean, selected: Boolean, onSelected: (Boolean) -> Unit, onExport: () -> Unit, onDelete: () -> Unit) {
    // The file name is appended so each checkbox has its own accessibility label.
    val selectLabel = appLabel("Selecionar vídeo") + " " + file.name
    AluminiumCard(Modifier.fillMaxWidth()) { Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
      Checkbox(selected, onCheckedChange = onSelected, Modifier.semantics { contentDescription = selectLabel }, enabled = !busy)
      Column(Modifier.weight(1f).padding(8.dp)) { Text(file.name); Row(verticalAlignment = Alignment.CenterVertically) { Button(onExport, enabled = !busy) { Text(appLabel("Baixar")) }; Button(onDelete, enabled = !busy) { Text(appLabel("Excluir")) } } } } }
  }

  /**
   * Refuses to start while another file job runs or when the account differs. State is set before
   * launch so the callback finds it.
   */
  private fun beginExport(account: String, name: String) { if (exporting || deleting || account != EffectiveAccessRuntime.current().userId) return
    exportName = name; exportOwner = account; exporting = true; message = ""
    // If the launch fails, the state is rolled back so the screen is not left busy.
    runCatching { export.launch(name) }.onFailure { exportName = null; exportOwner = null; exporting = false; message = "Não foi possível abrir o seletor de destino." }
  }
  internal fun beginBatchExport(request: VideoFileRequest){
    if (exporting || deleting || !owns(request)) return
    batchExport=request; exporting=true; message=""
    // null means the folder picker opens with no starting location.
    runCatching{ exportFolder.launch(null) }.onFailure { batchExport=null; exporting=false; message="Não foi possível abrir o seletor de destino." }
  }
  internal fun deleteVideos(request: VideoFileRequest){
    if(exporting||deleting||!owns(request)) return
    deleting=true; message=""; filesExecutor.execute{
    // The list revision changes even when the deletion fails or the account changed.
    val result=runCatching { VideoMaxStore(this,request.owner).delete(request) { owns(request) } }; runOnUiThread { deleting=false; listRevision++; message=
      if(!owns(request)) "A conta mudou. A operação foi interrompida."
      else if(result.isSuccess) result.getOrThrow().let { report ->
          val unconfirmed=report.items.any{it.status==VideoDeleteStatus.JOURNAL_UNCONFIRMED}
          "Vídeos excluídos: ${report.deleted}. Já ausentes: ${report.absent}. Pendentes: ${report.unresolved}." +
            if(unconfirmed) "\nAlguns arquivos foram removidos, mas o registro não foi confirmado. Atualize antes de repetir."
            else if(report.unresolved>0) "\nItens pendentes podem estar em publicação ou exigir nova verificação; não foram considerados excluídos." else ""
        } else "Não foi possível confirmar a exclusão. Atualize os vídeos antes de repetir."
    } }
  }

  /**
   * CAMERA is always required. RECORD_AUDIO is added only with sound, storage only on API 28 and
   * lower, and notifications on API 33 and higher. For example, API 34 with sound needs CAMERA,
   * RECORD_AUDIO and POST_NOTIFICATIONS.
   */
  private fun requiredPermissions() = buildList { add(Manifest.permission.CAMERA); if (sound) add(Manifest.permission.RECORD_AUDIO)
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) add(Manifest.permission.WRITE_EXTERNAL_STORAGE); if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS) }
  private fun resumedForStart() = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !isFinishing && !isDestroyed
  /**
   * permissionRequest is cancelled but kept; with permissionNames now empty, a later dialog result
   * counts as refusal.
   */
  private fun cancelStartRequest(){
    startRequest?.cancel(); startRequest=null; permissionRequest?.cancel(); permissionNames=emptySet(); frontOverride.clear(); requestedFrontOverride=false }
  private fun receiveHubStart(requestIntent: Intent?, recreated: Boolean){
    // The extra is read and removed so that a redelivered or restored intent cannot reuse it, and
    // any current start is cancelled before the new one is handled.
    val admission=runCatching { requestIntent?.getStringExtra("br.com.calvizo.camera.HUB_START_R313") }.getOrNull(); requestIntent?.removeExtra("br.com.calvizo.camera.HUB_START_R313"); cancelStartRequest(); if(admission==null) return
    // A hub admission that arrives after recreation or during a permission dialog is discarded,
    // not claimed.
    if(recreated||permissionBusy) { CameraStartHandoffR313.requests.discardHub(admission); return }
    // A claim can yield null, which produces a message asking to confirm again. The front override
    // begins only when the request picks front even with a false default.
    startRequest=CameraStartHandoffR313.requests.claimHub(admission,EffectiveAccessRuntime.current().userId,SystemClock.elapsedRealtime()); requestedFrontOverride=frontOverride.begin(startRequest?.selectedFront(false)==true,TripCameraRuntime.completedRevision); if(startRequest==null) message="A solicitação de gravação não está mais autorizada. Confirme novamente nesta tela." else advanceStartRequest() }
  internal fun requestStart(){ if(permissionBusy||!resumedForStart()||!allowed||TripCameraRuntime.active) return
    // A blank or missing account aborts. The identity test checks the current user, the session
    // owner and the session guard, and any exception counts as false.
    cancelStartRequest(); val account=EffectiveAccessRuntime.current().userId?.takeIf { it.isNotBlank() } ?: return; val guard=AuthRepository(SecureSessionStore(this)).sessionGuard(); startRequest=CameraStartHandoffR313.requests.manual(account,SystemClock.elapsedRealtime()){ runCatching { EffectiveAccessRuntime.current().userId==account && EffectiveAccessRuntime.matchesCurrentSessionOwner(account) && guard() }.getOrDefault(false) }; advanceStartRequest() }
  /**
   * Takes a fresh snapshot of permissions, access, visibility and runtime state; the request's
   * next() decides the step.
   */
  private fun advanceStartRequest(){ val request=startRequest ?: return; val missing=requiredPermissions().filter{checkSelfPermission(it)!=PackageManager.PERMISSION_GRANTED}
    val cameraAllowed=EffectiveAccessRuntime.allows("camera"); val notifications=NotificationManagerCompat.from(this).areNotificationsEnabled()
    val checks=CameraStartRequestR313.Checks(EffectiveAccessRuntime.current().userId,resumedForStart(),TripCameraRuntime.visible,cameraAllowed,missing.isEmpty(),notifications,TripCameraRuntime.active)
    when(request.next(checks,SystemClock.elapsedRealtime())){
      // The missing names are recorded so the callback can check each one.
      CameraStartRequestR313.Next.REQUEST_PERMISSIONS -> { permissionRequest=request; permissionNames=missing.toSet(); permissionBusy=true; message=""
        runCatching{ permission.launch(missing.toTypedArray()) }.onFailure{ permissionBusy=false; permissionRequest=null; cancelStartRequest(); message="Não foi possível solicitar as permissões. Confirme novamente nesta tela."}
      }
      CameraStartRequestR313.Next.START -> startRecording(request)
      // Missing access is reported first. The notification message is shown only when all
      // permissions are already held.
      CameraStartRequestR313.Next.CANCELLED -> { cancelStartRequest(); message=if(!cameraAllowed) "Premium indisponível. Atualize sua sessão e tente novamente." else if(missing.isEmpty()&&!notifications) "Ative as notificações do DriveMax para manter o indicador de gravação visível." else "A solicitação de gravação foi cancelada. Confirme novamente nesta tela."}
      else -> Unit
    } }
  private fun startRecording(request:CameraStartRequestR313){
    // Everything is checked again, because state may have changed since next(); any failure
    // cancels the start.
    if(request!==startRequest||!resumedForStart()||!TripCameraRuntime.visible||TripCameraRuntime.active||!EffectiveAccessRuntime.allows("camera")||requiredPermissions().any{checkSelfPermission(it)!=PackageManager.PERMISSION_GRANTED}||!NotificationManagerCompat.from(this).areNotificationsEnabled()){cancelStartRequest();return}
    // submit returns the admission token, or null, which cancels the start.
    val admission=CameraStartHandoffR313.requests.submit(request,EffectiveAccessRuntime.current().userId,SystemClock.elapsedRealtime()) ?: return cancelStartRequest()
    val sensorDisplay=windowManager.defaultDisplay.rotation
    // Any unknown rotation value maps to 0 degrees.
    val rotation=when(sensorDisplay){ Surface.ROTATION_90->90; Surface.ROTATION_180->180; Surface.ROTATION_270->270; else->0 }
    // If the service fails to start, the admission is discarded so it is not left pending.
    runCatching{ TripRecordingService.startFromVisibleActivity(this,Intent(this,TripRecordingService::class.java).setAction("br.com.calvizo.camera.START").putExtra("br.com.calvizo.camera.START_ADMISSION_R313",admission).putExtra("audio",sound).putExtra("front",request.selectedFront(front)).putExtra("rotation",rotation)) }
      .onFailure{ CameraStartHandoffR313.requests.discardService(admission); cancelStartRequest(); message="Não foi possível iniciar a câmera. Confira as permissões e tente novamente nesta tela."}
  }

  internal fun displayFront()=CameraFrontPresentationR316.front(TripCameraRuntime.active,TripCameraRuntime.front,requestedFrontOverride,front)

  /** Liga a pré-visualização somente durante a vida visível da tela. */
  internal fun attachPreview(surface: SurfaceTexture) {
    // Only one Surface is held: the previous one is released before the new one is wrapped, and
    // the buffer matches the runtime frame size.
    if (!TripCameraRuntime.visible) return
    detachPreview(); surface.setDefaultBufferSize(TripCameraRuntime.frameWidth, TripCameraRuntime.frameHeight)
    preview = Surface(surface); TripCameraRuntime.preview(preview); texture?.let(::transformPreview) }
  internal fun transformPreview(view: TextureView) {
    // Skipped before layout, while the view still has zero size.
    if (view.width == 0 || view.height == 0) return
    // The Surface.ROTATION_* values are 0 to 3, so ROTATION_270 (3) gives 270 degrees.
    val rotation = windowManager.defaultDisplay.rotation * 90
    view.setTransform(TripCameraPreview.matrix(view.width,view.height,TripCameraRuntime.frameWidth,TripCameraRuntime.frameHeight,TripCameraRuntime.sensorOrientation,rotation)) }
  /** Desconecta a pré-visualização do runtime e libera a Surface. */
  internal fun detachPreview() { TripCameraRuntime.preview(null); preview?.release(); preview = null }
  /**
   * recreated=false, so a start carried by the new intent is handled.
   */
  override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); receiveHubStart(intent,false) }
  override fun onResume(){ super.onResume(); TripCameraRuntime.visible=true; texture?.surfaceTexture?.let(::attachPreview) }
  /**
   * The permission dialog pauses the activity, so the request is kept only while the dialog is
   * open.
   */
  override fun onPause(){ startRequest?.paused(permissionBusy); if(!permissionBusy) cancelStartRequest(); super.onPause() }
  /**
   * Once the screen is hidden, a start is always cancelled and the preview is released.
   */
  override fun onStop(){ cancelStartRequest(); TripCameraRuntime.visible=false; detachPreview(); super.onStop() }
  override fun onDestroy(){ cancelStartRequest(); removeAccessObserver?.invoke(); detachPreview(); filesExecutor.shutdown(); super.onDestroy() }
}
