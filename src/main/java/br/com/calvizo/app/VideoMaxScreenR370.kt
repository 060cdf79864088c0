/*
 * Renders the VideoMAX screen from a state object, with three tabs chosen by a saved index. Index
 * 0 shows the camera plate and start or stop, index 1 lists the files with checkboxes, and any
 * other index shows the settings and info plates. The only local state is the tab, the checked
 * file names (reset when the owner changes) and a clock that ticks each second while recording,
 * for the elapsed label. Every action is handed to the callbacks, and file actions receive the
 * owner together with the selection.
 */
package br.com.calvizo.app

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.FiberManualRecord
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * The VideoMAX screen: Gravar (camera plate, start/stop), Vídeos (the owner's recordings, to
 * download or delete) and Ajustes (sound, loop, retention). Every action goes to the callbacks.
 */
@Composable
fun VideoMaxScreenR370(
    state: VideoMaxStateR370,
    onClose: () -> Unit,
    onFront: (Boolean) -> Unit,
    onSound: (Boolean) -> Unit,
    onLoop: (Boolean) -> Unit,
    onRetention: (Int) -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onRefresh: () -> Unit,
    onExport: (String?, Set<String>) -> Unit,
    onDelete: (String?, Set<String>) -> Unit,
    onPermissions: () -> Unit,
    preview: PreviewViewContent,
) {
    val colors = MaterialTheme.colorScheme
    val muted = colors.onSurfaceVariant
    val metal = AluminiumVisual.metal(colors.background.luminance() < .5f)
    // rememberSaveable keeps the tab across configuration changes; the selection below only uses
    // remember.
    val tab = rememberSaveable { mutableIntStateOf(0) }
    // Keyed on the owner, so one account's checked names never carry over to another.
    var selected by remember(state.owner) { mutableStateOf(emptySet<String>()) }
    // Recomputed on every recomposition from the previous selection and the current file names,
    // before the checkboxes read it.
    selected = VideoMaxUiRulesR370.selected(selected, state.files.map { it.name }.toSet())
    val status = VideoMaxUiRulesR370.status(state.active, state.recording, state.permissionBusy, state.allowed)
    // Settings are disabled while the camera is active or a permission request is pending.
    val settingsEnabled = !state.active && !state.permissionBusy
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // The effect restarts whenever recording changes; while it is true, now advances each second
    // and the elapsed text recomposes, and once it turns false the loop ends with now at its last
    // value.
    LaunchedEffect(state.recording) { while (state.recording) { now = SystemClock.elapsedRealtime(); delay(1_000) } }
    Surface(Modifier.fillMaxSize(), color = colors.background) {
        // The size is read outside the scrolling column, where the height is still bounded by the
        // visible area.
        BoxWithConstraints(Modifier.safeDrawingPadding()) {
            val viewportWidth = maxWidth
            val viewportHeight = maxHeight
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    VmText("VideoMAX", 22, colors.onSurface, FontWeight.Bold, Modifier.weight(1f))
                    VmButton("Fechar", Icons.Outlined.Close, onClose, compact = true)
                }
                VideoMaxTabsPlate(tab)(this)
                when (tab.intValue) {
                    0 -> {
                        val plate = VmPlateColumnContent(muted, metal, onFront, settingsEnabled, state, LocalDensity.current.fontScale,
                            viewportWidth, viewportHeight, { preview(it) }, status,
                            VideoMaxUiRulesR370.elapsed(now, state.startedAt, state.recording))
                        with(plate) { VmPlate() }
                        // The notice is shown only while active, whatever recordingNotice returns.
                        VideoMaxUiRulesR370.recordingNotice(state.active, state.recording)?.takeIf { state.active }?.let { VmText(it, 12, muted) }
                        VideoMaxUiRulesR370.runtimeFeedback(state.runtimeStatus, state.active)?.let { VmText(it, 12, colors.error) }
                        // A LOCKED status adds the Premium line; the record button is disabled in
                        // that case, because it needs READY.
                        if (status == VideoMaxUiRulesR370.Status.LOCKED) VmText("A câmera faz parte do Premium.", 12, colors.error)
                        if (state.active) VmButton("Parar e salvar", Icons.Outlined.Stop, onStop, strong = true, modifier = Modifier.fillMaxWidth())
                        else VmButton("Gravar", Icons.Outlined.FiberManualRecord, onStart,
                            enabled = status == VideoMaxUiRulesR370.Status.READY && state.owner != null, active = true, strong = true, modifier = Modifier.fillMaxWidth())
                        VmButton("Permissões do app", Icons.Outlined.Settings, onPermissions, compact = true)
                    }
                    1 -> {
                        if (state.interrupted > 0) VmText("${state.interrupted} gravação(ões) interrompida(s), não validada(s).", 12, muted)
                        if (state.files.isEmpty()) VmText("Nenhum vídeo gravado.", 13, muted)
                        state.files.forEach { file ->
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                // Checkboxes are disabled, like the buttons below, while
                                // state.filesBusy is set.
                                Checkbox(file.name in selected, { checked -> selected = if (checked) selected + file.name else selected - file.name }, enabled = !state.filesBusy)
                                VmText(file.name, 12, colors.onSurface, modifier = Modifier.weight(1f))
                            }
                        }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Download and delete need a non-empty selection and no file work
                            // running; refresh needs only the latter.
                            val usable = !state.filesBusy && selected.isNotEmpty()
                            // The owner is passed as it stands and may be null.
                            VmButton("Baixar", Icons.Outlined.Download, { onExport(state.owner, selected) }, enabled = usable, modifier = Modifier.weight(1f))
                            VmButton("Excluir", Icons.Outlined.Delete, { onDelete(state.owner, selected) }, enabled = usable, modifier = Modifier.weight(1f))
                            VmButton("Atualizar", Icons.Outlined.Refresh, onRefresh, enabled = !state.filesBusy, modifier = Modifier.weight(1f))
                        }
                    }
                    else -> {
                        VideoMaxSettingsPlate(state, settingsEnabled, onSound, metal, onLoop, muted, onRetention)(this)
                        VideoMaxInfoPlate(colors.primary, muted)(this)
                    }
                }
                // The message appears below the content of every tab and is shown through
                // fileFeedback.
                if (state.message.isNotBlank()) VmText(VideoMaxUiRulesR370.fileFeedback(state.message), 12, colors.onSurface)
            }
        }
    }
}
