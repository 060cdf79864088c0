/*
 * Builds the camera screen state from the activity and the shared recording runtime, then routes
 * the screen's callbacks back to them. Recording lists reload when the owner, the runtime's
 * completed revision or the activity's list revision changes. Setting changes are ignored while
 * recording is active. Export and delete requests pass a shared eligibility check, and deletion
 * also waits behind a confirmation dialog.
 */
package br.com.calvizo.app

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.io.File

internal class CameraActivityContent(
    private val activity: CameraActivity,
    private val prefs: SharedPreferences
) {
    @Composable
    fun Content() {
        val owner = activity.owner; val revision = TripCameraRuntime.completedRevision; val listRevision = activity.listRevision
        val recordings = remember(owner, revision, listRevision) {
            // A listing failure and a null owner both give an empty list, so composition does not
            // fail.
            runCatching { owner?.let { TripRecordingFiles(activity, it).recordings() }.orEmpty() }.getOrDefault(emptyList())
        }
        // Uses the same reload keys as the list, and a failure or a null owner counts as zero
        // interrupted recordings.
        val interrupted = remember(owner, revision, listRevision) { runCatching { owner?.let { TripRecordingFiles(activity, it).interruptedCount() } ?: 0 }.getOrDefault(0) }
        // Keyed only on owner, so a pending delete confirmation is dropped when the owner changes.
        val deleteRequest = remember(owner) {
            mutableStateOf<VideoFileRequest?>(null)
        }
        // While files are exported or deleted, new file requests are refused and the delete
        // confirm button is disabled.
        val filesBusy = activity.exporting || activity.deleting
        // While recording is active, sound shows the runtime's audio setting instead of the
        // activity's pending choice.
        val state = VideoMaxStateR370(
            owner = owner,
            allowed = activity.allowed,
            permissionBusy = activity.permissionBusy,
            active = TripCameraRuntime.active,
            recording = TripCameraRuntime.recording,
            front = activity.displayFront(),
            cameraLocked = activity.requestedFrontOverride,
            sound = if (TripCameraRuntime.active) TripCameraRuntime.audio else activity.sound,
            looping = activity.looping,
            retention = activity.retention,
            startedAt = TripCameraRuntime.startedAt,
            runtimeStatus = TripCameraRuntime.status,
            files = recordings,
            filesBusy = filesBusy,
            message = activity.message,
            interrupted = interrupted
        )
        // Setting callbacks do nothing while recording is active or a permission request is busy.
        // A requested front override also locks the camera facing, and retention is saved only if
        // it is in TripCameraRules.retentionMinutes. Refresh bumps listRevision, which is a reload
        // key above, unless files are busy. Export starts at once, but delete only opens the
        // dialog.
        VideoMaxScreenR370(state,{activity.finish()},{f->if(!TripCameraRuntime.active&&!activity.permissionBusy&&!activity.requestedFrontOverride)activity.front=f},{s->if(!TripCameraRuntime.active&&!activity.permissionBusy)activity.sound=s},{l->if(!TripCameraRuntime.active&&!activity.permissionBusy){activity.looping=l;prefs.edit().putBoolean("camera_loop",l).apply()}},{m->if(!TripCameraRuntime.active&&!activity.permissionBusy&&m in TripCameraRules.retentionMinutes){activity.retention=m;prefs.edit().putInt("camera_retention_minutes",m).apply()}},{activity.requestStart()},{if(TripCameraRuntime.active)activity.startService(Intent(activity,TripRecordingService::class.java).setAction("br.com.calvizo.camera.STOP"))},{if(!activity.exporting&&!activity.deleting)activity.listRevision++}, {n, names -> eligibleFileRequest(recordings, owner, n, names)?.let(activity::beginBatchExport)}, { n, names -> eligibleFileRequest(recordings, owner, n, names)?.let { deleteRequest.value = it } },{activity.startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+activity.packageName)))}, PreviewViewContent(activity))
        // Confirm clears the request, which closes the dialog, and then deletes the request it
        // captured.
        deleteRequest.value?.let { currentRequest ->
            AlertDialog(
                onDismissRequest = { deleteRequest.value = null },
                confirmButton = {
                    TextButton(enabled = !filesBusy, onClick = {
                        deleteRequest.value = null
                        activity.deleteVideos(currentRequest)
                    }) { Text("Apagar") }
                },
                dismissButton = { TextButton(onClick = { deleteRequest.value = null }) { Text("Cancelar") } },
                title = {
                    Text(
                        text = "Apagar arquivos selecionados?",
                        color = androidx.compose.ui.graphics.Color.Unspecified
                    )
                },
                text = {
                    Text(
                        text = "${currentRequest.names.size} arquivo(s) será(ão) removido(s) permanentemente. Exportar nao apaga a gravacao automaticamente.",
                        color = androidx.compose.ui.graphics.Color.Unspecified
                    )
                }
            )
        }
    }

    // A request is only built for the shown owner when every selected name is still listed and files may be used.
    private fun eligibleFileRequest(
        recordings: List<File>,
        owner: String?,
        account: String?,
        names: Set<String>
    ): VideoFileRequest? {
        // Names are matched by file name only, so one name that has vanished since the last reload
        // rejects the whole selection.
        val currentNames = recordings.map { it.name }.toSet()
        // A selection made for account "a" while owner is "b" returns null.
        if (account == owner && currentNames.containsAll(names) &&
            VideoMaxUiRulesR370.canUseFiles(
                account,
                EffectiveAccessRuntime.current().userId,
                activity.exporting || activity.deleting,
                names
            )
        ) {
            // A null account can pass only when the owner is null too, and it still gives no
            // request.
            return account?.let { VideoFileRequest(it, names) }
        }
        return null
    }
}
