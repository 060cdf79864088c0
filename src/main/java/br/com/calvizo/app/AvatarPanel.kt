/*
 * Shows an optional profile photo and lets the user add, replace or remove it through the given
 * repository. On first composition, and again whenever a different repository is passed, it loads
 * the stored image on the IO dispatcher and decodes a preview. Picking, saving and removing each
 * run as a coroutine that sets a shared busy flag while it works, which disables the buttons and
 * shows a progress bar. Success and failure texts go into a single message field. Removal runs
 * only after the user confirms it in a dialog.
 */
package br.com.calvizo.app

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AvatarPanel(
    repository: AvatarRepository,
    enabled: Boolean,
) {
    // Held here so the picker callback can reach the contentResolver when it reads the chosen
    // image.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These four states are keyed on the repository, so passing another repository resets them to
    // their initial values and the load below runs again.
    var photo by remember(repository) { mutableStateOf<Bitmap?>(null) }
    var present by remember(repository) { mutableStateOf(false) }
    var busy by remember(repository) { mutableStateOf(false) }
    var message by remember(repository) { mutableStateOf("") }
    // Not keyed on the repository, so an open confirmation dialog stays open if the repository
    // changes.
    var confirmRemove by remember { mutableStateOf(false) }

    // present is tracked apart from photo because stored data may exist even when its preview
    // cannot be decoded.
    LaunchedEffect(repository) {
        busy = true
        try {
            val stored = withContext(Dispatchers.IO) { repository.load() }
            present = stored != null
            photo = stored?.let { AvatarImage.preview(it) }
            // Example: load returns data but preview returns null, so present is true and photo is
            // null. The user then sees this text and the "Alterar foto" and "Remover foto"
            // buttons, with no image.
            if (present && photo == null) {
                message = "A foto salva não pôde ser exibida. Você pode substituí-la."
            }
        } catch (exception: Exception) {
            message = exception.safeAvatarMessage()
        } finally {
            busy = false
        }
    }

    // The callback ignores a cancelled pick, which gives a null uri, and also ignores a pick made
    // while another load, save or removal is running.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null || busy) return@rememberLauncherForActivityResult
        scope.launch {
            busy = true
            message = ""
            try {
                val optimized = withContext(Dispatchers.IO) {
                    // Conversion and saving share one IO block. If either one throws, photo and
                    // present keep their old values and only the message changes.
                    AvatarImage.fromUri(context.contentResolver, uri).also(repository::save)
                }
                // The preview is built from the optimized image, which is the one that was saved.
                photo = AvatarImage.preview(optimized)
                present = true
                message = "Foto salva na sua conta."
            } catch (exception: Exception) {
                message = exception.safeAvatarMessage()
            } finally {
                busy = false
            }
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The image appears only when a preview was decoded, so an undecodable stored photo leaves
        // this slot empty.
        photo?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "Sua foto de perfil",
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape),
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text("Foto de perfil · opcional", style = MaterialTheme.typography.titleSmall)
            // Both buttons follow the same rule: they are disabled when the caller passes enabled
            // = false or while any operation is busy.
            TextButton(
                onClick = {
                    picker.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                    )
                },
                enabled = enabled && !busy,
            ) {
                Text(if (present) "Alterar foto" else "Adicionar foto")
            }
            // The remove button appears only when stored data is known to exist.
            if (present) {
                TextButton(
                    onClick = { confirmRemove = true },
                    enabled = enabled && !busy,
                ) {
                    Text("Remover foto")
                }
            }
        }
    }

    if (busy) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    if (message.isNotEmpty()) {
        Text(message, style = MaterialTheme.typography.bodySmall)
    }

    // The dialog is closed before the removal coroutine starts.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            title = { Text("Remover foto de perfil?") },
            text = { Text("A imagem será removida da sua conta. Esta ação não remove seu acesso.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmRemove = false
                        scope.launch {
                            busy = true
                            message = ""
                            try {
                                withContext(Dispatchers.IO) { repository.remove() }
                                // The photo is cleared only after remove returns without throwing.
                                // On failure the current photo stays visible.
                                photo = null
                                present = false
                                message = "Foto removida."
                            } catch (exception: Exception) {
                                message = exception.safeAvatarMessage()
                            } finally {
                                busy = false
                            }
                        }
                    },
                ) { Text("Remover") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }) { Text("Manter") }
            },
        )
    }
}

/**
 * Every catch block above uses this. It shows the safeMessage of an AuthFailure, and for any other
 * exception, or if that value is absent, it falls back to a fixed generic text.
 */
private fun Exception.safeAvatarMessage(): String =
    (this as? AuthFailure)?.safeMessage
        ?: "Não foi possível atualizar a foto. Tente novamente."
