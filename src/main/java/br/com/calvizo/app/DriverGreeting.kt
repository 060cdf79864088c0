/*
 * Shows the driver's greeting row: a round avatar, the first name and two audio toggles, plus a
 * profile dialog for editing the avatar. Name, photo and the dialog flag are remembered per owner,
 * so switching users resets them. A lifecycle observer bumps a counter after a pause followed by a
 * resume. That counter and the avatar revision are keys of the load effect, so changing either
 * reruns it. The load reads greeting data on the IO dispatcher and applies it only if the
 * effective user still equals owner.
 */
package br.com.calvizo.app

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Cumprimento com nome, edição do avatar e controles dos áudios. */
@Composable
fun DriverGreeting(auth: AuthRepository, owner: String?, onSignIn: () -> Unit) {
    // The repository is rebuilt only when auth changes, so the load effect and AvatarPanel share
    // one instance.
    val avatarRepository = remember(auth) { MainActivity.avatarRepositoryFactory(auth) }
    // Passed as a key of the load effect, so a different revision value triggers a fresh load of
    // name and photo.
    val avatarRevision = AvatarChanges.revision
    // Keying on owner drops the previous user's name, photo and open dialog when the signed-in
    // user changes.
    var name by remember(owner) { mutableStateOf("") }
    var photo by remember(owner) { mutableStateOf<Bitmap?>(null) }
    var editing by remember(owner) { mutableStateOf(false) }
    // Holds no data itself; incrementing it only reruns the load effect.
    var resumeRevision by remember(owner) { mutableIntStateOf(0) }
    // Null when the context is not a LifecycleOwner, and then resuming the app never triggers a
    // reload.
    val lifecycle = (LocalContext.current as? LifecycleOwner)?.lifecycle

    // Recarrega os dados ao voltar para o app depois de uma pausa.
    DisposableEffect(owner, lifecycle) {
        // Requiring a pause first means a resume right after the observer is attached does not
        // reload; pause then resume moves resumeRevision from 0 to 1 once.
        var away = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) away = true
            if (event == Lifecycle.Event.ON_RESUME && away) {
                away = false
                resumeRevision += 1
            }
        }
        lifecycle?.addObserver(observer)
        // Runs when owner or lifecycle changes and when the composable leaves, so observers do not
        // pile up.
        onDispose { lifecycle?.removeObserver(observer) }
    }

    // A change to any key cancels the running load and starts a new one.
    LaunchedEffect(avatarRepository, owner, avatarRevision, resumeRevision) {
        // With nobody signed in, the fields are cleared without calling the repository.
        if (owner == null) {
            name = ""
            photo = null
            return@LaunchedEffect
        }
        try {
            // The pair's first element is the raw name and its second is optional avatar data,
            // which may be null.
            val data = withContext(Dispatchers.IO) { avatarRepository.greeting() }
            // Ignora o resultado se o usuário atual mudou durante o carregamento.
            if (EffectiveAccessRuntime.current().userId == owner) {
                name = DriverGreetingRules.firstName(data.first)
                photo = data.second?.let(AvatarImage::preview)
            }
        } catch (failure: AuthFailure) {
            name = ""
            photo = null
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Surface(
            modifier = Modifier.size(56.dp).clip(CircleShape)
                .clickable { if (owner == null) onSignIn() else editing = true },
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            // Without a photo, a user icon is drawn in its place.
            photo?.let { bitmap ->
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = appLabel("Foto de perfil do motorista"),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } ?: Icon(
                painterResource(R.drawable.ic_visual_circle_user_round),
                contentDescription = "Adicionar foto de perfil",
                modifier = Modifier.padding(12.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With no name, the fixed greeting is 21sp bold; with a name, it shrinks to a 12sp
            // label above the name in 21sp bold.
            val defaultGreeting = name.isBlank()
            Text(
                "Olá, motorista!",
                color = if (defaultGreeting) MaterialTheme.colorScheme.onSurface
                else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = if (defaultGreeting) 21.sp else 12.sp,
                fontWeight = if (defaultGreeting) FontWeight.Bold else FontWeight.Normal,
            )
            if (!name.isBlank())
                // One line with an ellipsis keeps a long name from pushing the toggles out of the
                // row.
                androidx.compose.material3.Text(name, fontSize = 21.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Ambos os controles ficam no mesmo Row da saudação.
        InterfaceSoundToggle(true)
        TripPhrasesToggle(true)
    }

    // Both dismissing the dialog and the Fechar button just reset editing, so nothing else has to
    // be closed.
    if (editing) {
        AlertDialog(
            onDismissRequest = { editing = false },
            confirmButton = { TextButton({ editing = false }) { Text("Fechar") } },
            title = { Text("Seu perfil") },
            text = { Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                AvatarPanel(avatarRepository, enabled = true)
            } },
        )
    }
}
