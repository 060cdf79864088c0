/*
 * Lets the interface save an attachment through the system create-document picker. The save
 * callback checks that the active user is still the owner, stages the type and bytes in memory,
 * and opens the picker with a suggested file name. The picker result takes the staged bytes for
 * the current user, writes them on the IO dispatcher and sets a localized status message. Staged
 * bytes are dropped when the composable leaves, when launching fails, or when the picker returns.
 */
package br.com.calvizo.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable fun rememberMessageAttachmentSaver(owner: String, english: Boolean): MessageAttachmentSaver {
    // Memory and message are keyed on owner, so switching users starts from empty staging.
    val context = LocalContext.current; val scope = rememberCoroutineScope(); val memory = remember(owner) { MessageAttachmentSaveMemory(owner) }
    var message by remember(owner) { mutableStateOf("") }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { destination ->
        val pending = memory.take(EffectiveAccessRuntime.current().userId)
        // Cancellation is rethrown; any other failure becomes one generic message.
        if (destination != null && pending != null) scope.launch { try {
            // The owner is checked again because the session may change while the picker is open;
            // "wt" truncates an existing file.
            withContext(Dispatchers.IO) { if (EffectiveAccessRuntime.current().userId != owner) throw AuthFailure("A sessão mudou. Reabra os avisos."); context.contentResolver.openOutputStream(destination, "wt")?.use { it.write(pending.second) } ?: throw AuthFailure("Não foi possível salvar o anexo.") }; message = if (english) "Attachment saved." else "Anexo salvo." }
            catch (e: CancellationException) { throw e } catch (e: Exception) { message = if (english) "Unable to save. Refresh your notifications." else "Não foi possível salvar. Atualize seus avisos." } }
    }
    // Clearing on dispose keeps bytes from lingering after the screen goes away.
    DisposableEffect(memory) { onDispose { memory.clear() } }
    val save = remember(memory, owner, launcher) { { pending: Pair<String, ByteArray>, suggestedName: String ->
        if (EffectiveAccessRuntime.current().userId != owner) throw AuthFailure("A sessão mudou. Reabra os avisos.")
        // stage rejects empty data or data larger than the limit for its type; a failed launch
        // clears staging and rethrows.
        memory.stage(pending); message = ""; try { launcher.launch(suggestedName) } catch (e: Exception) { memory.clear(); throw e }
    } }
    return MessageAttachmentSaver(save, message)
}
