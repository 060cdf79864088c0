/*
 * Shows a notification bell for the signed-in owner that polls their notices once a minute, badges
 * the icon when the current page has unread items, and opens a paged dialog listing them when
 * tapped. The loaded page, offset, loading flag, error and open state are all keyed on the owner,
 * and they are cleared when the screen leaves RESUMED, when safeToShow turns false, or when the
 * composable is disposed. Every fetch goes through load, which drops calls while one is already
 * running and discards results if the owner or the screen's visibility changed mid-flight. When
 * the optional sound is on, it plays once for unread ids the cursor has not yet seen, then wiggles
 * the icon. Each notice is drawn by ReceivedMessageCard, which fetches its background image and
 * saves attachments through the shared attachment saver.
 */
package br.com.calvizo.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Escolhe o rótulo em inglês ou em português.
private fun t(en: Boolean, pt: String, enText: String) = if (en) enText else pt

/**
 * True only when showing is allowed, the screen is active, and there is something to render:
 * items, a page past the first, or an error. For example, itemCount 0, offset 50 and an empty
 * error give true, so an empty later page still keeps its paging controls.
 */
fun userMessagesVisible(safeToShow: Boolean, active: Boolean, itemCount: Int, offset: Int, error: String): Boolean =
    safeToShow && active && (itemCount > 0 || offset > 0 || error.isNotBlank())

/**
 * O card de avisos aparece como um SINO discreto, com BOLINHA apenas quando há aviso não lido;
 * o card só aparece ao tocar no sino, sob demanda.
 */
@Composable
fun UserMessagesCard(auth: AuthRepository, owner: String?, safeToShow: Boolean) {
    // Delegates to the bell with its default icon and sizes, so the card itself only ever appears
    // from the bell's dialog.
    UserMessagesBell(auth = auth, owner = owner, safeToShow = safeToShow)
}

/**
 * A null iconPainter is passed as is to UserMessagesBellBadgeContent; iconSize sizes the drawn
 * icon and buttonSize sizes the touch target.
 */
@Composable
fun UserMessagesBell(
    auth: AuthRepository,
    owner: String?,
    safeToShow: Boolean,
    iconPainter: Painter? = null,
    iconSize: Dp = 21.dp,
    buttonSize: Dp = 42.dp,
) {
    // With no owner, nothing is composed: no polling, no sound, no button.
    if (owner == null) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val en = LocalAppLanguage.current == "en"

    // Mesmo salvamento de anexos usado pelo card de mensagens.
    val msgSave = rememberMessageAttachmentSaver(owner, en)

    // These states are remembered per owner, so switching accounts resets the page, the offset and
    // the error instead of showing the previous owner's notices.
    var data by remember(owner) { mutableStateOf<JSONObject?>(null) }
    var expanded by remember(owner) { mutableStateOf(false) }
    var offset by remember(owner) { mutableIntStateOf(0) }
    var loading by remember(owner) { mutableStateOf(false) }
    var loadError by remember(owner) { mutableStateOf("") }

    // SOM: opcional. O cursor marca os avisos que JÁ tocaram, para o sino não apitar de novo.
    val iPrefs = remember(context) { context.getSharedPreferences("drivemax_interface", Context.MODE_PRIVATE) }
    // Read once here and then kept current by the preference listener below; unlike the states
    // above, it is not keyed on owner.
    var soundOn by remember { mutableStateOf(InterfaceSound.enabled(context)) }
    DisposableEffect(iPrefs) {
        // Only a change to "glass_enabled" re-reads InterfaceSound.enabled; other keys in the same
        // file are ignored.
        val l = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "glass_enabled") soundOn = InterfaceSound.enabled(context)
        }
        iPrefs.registerOnSharedPreferenceChangeListener(l)
        // Unregistering on dispose stops the listener from writing into state that has left
        // composition.
        onDispose { iPrefs.unregisterOnSharedPreferenceChangeListener(l) }
    }
    // A single cursor is shared by every owner; its calls always pass the owner so each account's
    // acknowledged ids stay separate.
    val soundCursor = remember { NoticeBellCursor() }

    // Consulta só com a tela visível.
    val lifecycle = (context as? LifecycleOwner)?.lifecycle
    // If the context is not a LifecycleOwner, lifecycle is null and this stays false, so load
    // never runs and the button stays disabled.
    var lifecycleActive by remember(owner, lifecycle) {
        mutableStateOf(lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true)
    }

    // Read fresh on each call, so a change of account during a request is noticed when the request
    // finishes.
    fun currentOwner(): String? = EffectiveAccessRuntime.current().userId

    // Only one request runs at a time, so a poll or tap during a load is simply dropped. A result
    // is committed only if the owner and visibility still match; a discarded result leaves the old
    // page in place. On failure the page is cleared and the offset is kept, so a retry repeats the
    // same offset.
    fun load(nextOffset: Int) {
        if (loading || !lifecycleActive || !safeToShow || currentOwner() != owner) return
        loading = true
        scope.launch {
            try {
                val loaded = withContext(Dispatchers.IO) { loadData(auth, nextOffset, owner) }
                if (currentOwner() == owner && lifecycleActive && safeToShow) {
                    data = loaded
                    offset = nextOffset
                    loadError = ""
                }
            } catch (e: Exception) {
                data = null
                loadError = t(en, "Não foi possível abrir os avisos.", "Unable to open notifications.")
            } finally {
                loading = false
            }
        }
    }

    // A failed read request is swallowed, and the current page is reloaded either way, so the
    // button's visibility follows whatever the server now reports. The reload still goes through
    // load's guards.
    fun markAndRefresh(messageId: String) {
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) { auth.notificationRequest("drivemax_notification_read", JSONObject().put("p_id", messageId), owner) }
            }
            load(offset)
        }
    }

    DisposableEffect(owner, lifecycle) {
        // Runs on every lifecycle event. Dropping below RESUMED clears the page and closes the
        // dialog, so notice content is not kept while the screen is paused.
        val observer = LifecycleEventObserver { _, _ ->
            lifecycleActive = lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true
            if (!lifecycleActive) {
                data = null
                expanded = false
            }
        }
        lifecycle?.addObserver(observer)
        onDispose {
            lifecycle?.removeObserver(observer)
            data = null
        }
    }

    // Recarrega a cada minuto enquanto a tela está ativa e o card fechado.
    LaunchedEffect(owner, lifecycleActive, safeToShow, expanded) {
        // These keys restart the loop. Opening the dialog stops polling, and closing it starts
        // again with an immediate load(0), so a user left on offset 50 returns to the first page.
        if (!lifecycleActive || !safeToShow || expanded) return@LaunchedEffect
        while (isActive) {
            load(0)
            // A tick that lands during a running load is dropped by load's guard, and the next
            // attempt comes 60 seconds later.
            delay(60_000)
        }
    }

    // Hiding closes the dialog and clears the page but keeps loadError, so the retry text can
    // reappear once showing is allowed again.
    LaunchedEffect(safeToShow) {
        if (!safeToShow) {
            expanded = false
            data = null
        }
    }

    // The bell's rotation, shared with UserMessagesBellBadgeContent. It rests at 0 and is animated
    // only by the sound effect below.
    val iconAngle = remember { Animatable(0f) }
    // Sem som, tela inativa ou card aberto: o sino volta à posição de repouso.
    LaunchedEffect(expanded, lifecycleActive, safeToShow, soundOn) {
        // snapTo also cancels a wiggle that is still running.
        if (expanded || !lifecycleActive || !safeToShow || !soundOn) iconAngle.snapTo(0f)
    }

    val msgItems = data?.admRows("items") ?: emptyList()
    // Taken from the loaded page only, so while data is null (paused, hidden, or after an error)
    // the list is empty and the badge disappears.
    val unreadIds = NoticeBellRules.unreadIds(msgItems)
    // Toca uma vez por aviso novo, SEM ABRIR o card, e balança o sino.
    LaunchedEffect(owner, lifecycleActive, safeToShow, expanded, soundOn, unreadIds) {
        // Proceeds only when the cursor still reports at least one of these ids as unseen for this
        // owner. A later change to the unread set restarts the effect, and it checks again.
        if (!(lifecycleActive && safeToShow && !expanded && soundOn && unreadIds.isNotEmpty() &&
                soundCursor.unseen(owner, unreadIds).isNotEmpty())
        ) return@LaunchedEffect
        InterfaceSound.prepare(context)
        // Retries every 500 ms while playNotice returns false, stopping if the owner changes or a
        // key change cancels the effect. On success the ids are acknowledged, then five 65 ms
        // steps (about 325 ms) swing the icon and settle it at 0.
        while (isActive && currentOwner() == owner) {
            if (InterfaceSound.playNotice(context)) {
                soundCursor.acknowledge(owner, unreadIds)
                for (angle in listOf(-10f, 10f, -6f, 6f, 0f)) iconAngle.animateTo(angle, tween(65))
                return@LaunchedEffect
            }
            delay(500)
        }
    }
    // Opening acknowledges the current unread ids, so the sound effect's unseen check fails and no
    // sound plays after the fact. A cached page is shown as is; it is fetched only when missing or
    // after an error.
    IconButton(
        onClick = {
            expanded = true
            soundCursor.unseen(owner, unreadIds)      // abrir = viu: não toca retroativo
            soundCursor.acknowledge(owner, unreadIds)
            if (data == null || loadError.isNotBlank()) load(0)
        },
        enabled = safeToShow && lifecycleActive,
        modifier = Modifier.size(buttonSize),
    ) {
        // The dot depends only on unread ids in the current page, not on the sound setting or the
        // cursor.
        BadgedBox(badge = { if (unreadIds.isNotEmpty()) Badge() }) {
            UserMessagesBellBadgeContent(iconPainter, en, iconSize, unreadIds, iconAngle)
        }
    }

    // All three conditions are checked here as well, although the lifecycle observer and the
    // safeToShow effect also reset expanded.
    if (expanded && lifecycleActive && safeToShow) AlertDialog(
        onDismissRequest = { expanded = false },
        confirmButton = { TextButton(onClick = { expanded = false }) { Text(t(en, "Fechar", "Close")) } },
        title = { Text(t(en, "Meus avisos", "My notifications")) },
        text = {
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                // The empty message shows only when nothing is loading, the page has no items and
                // there is no error, so a failed load shows the error instead.
                if (!loading && msgItems.isEmpty() && loadError.isBlank()) Text(t(en, "Nenhum aviso no momento.", "No notifications at the moment."))
                if (msgSave.message.isNotBlank()) Text(msgSave.message, style = MaterialTheme.typography.bodySmall)
                msgItems.forEach { msg ->
                    val content = msg.getJSONObject("content")
                    val messageId = msg.getString("id")
                    // Mesmo renderer do card de mensagens.
                    ReceivedMessageCard(auth, owner, content, messageId, msgSave.save)
                    // No sininho a atualização abre sempre o link de download direto (target "direct").
                    if (content.optString("kind") == "update") {
                        Text(t(en, "Versão ", "Version ") + content.getString("version"))
                        TextButton(onClick = {
                            runCatching {
                                // runCatching swallows the exception thrown when no activity can
                                // open the link.
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(CampaignRules.target("direct")),
                                    ).addCategory(Intent.CATEGORY_BROWSABLE)
                                )
                            }
                        }) { Text(t(en, "Abrir", "Open")) }
                    }
                    // The button appears only when read_at is present and JSON null; an item that
                    // lacks the key gets no button.
                    if (msg.has("read_at") && msg.isNull("read_at")) {
                        TextButton(onClick = {
                            markAndRefresh(messageId)
                        }) { Text(t(en, "Marcar como lido", "Mark as read")) }
                    }
                    HorizontalDivider()
                }
                // Pages step by 50. Previous is clamped at zero, so offset 30 goes to 0. Next is
                // enabled only when the server sets has_more. The scope key changes with both
                // owner and offset.
                PageShortcutR361(
                    listOf(
                        PageShortcutActionR361(
                            "previous",
                            t(en, "Página anterior", "Previous page"),
                            Icons.Outlined.ChevronLeft,
                            !loading && offset > 0,
                        ) { load(maxOf(offset - 50, 0)) },
                        PageShortcutActionR361(
                            "next",
                            t(en, "Próxima página", "Next page"),
                            Icons.Outlined.ChevronRight,
                            !loading && data?.optBoolean("has_more") == true,
                        ) { load(offset + 50) },
                    ),
                    t(en, "Ações dos avisos", "Notification actions"),
                    scopeKey = "notices:$owner:$offset",
                )
                // Paginação também em botões de texto.
                Row {
                    // These repeat the shortcut actions above with the same enabled rules.
                    TextButton(onClick = { load(maxOf(offset - 50, 0)) }, enabled = !loading && offset > 0) { Text(t(en, "Anterior", "Previous")) }
                    TextButton(onClick = { load(offset + 50) }, enabled = !loading && data?.optBoolean("has_more") == true) { Text(t(en, "Próxima", "Next")) }
                }
                if (loadError.isNotBlank()) {
                    Text(loadError)
                    // Retries the current offset, which is still the last one that loaded, because
                    // a failure never changes offset.
                    TextButton(onClick = { load(offset) }, enabled = !loading) { Text(t(en, "Tentar novamente", "Try again")) }
                }
            }
        }
    )
}

/**
 * One received message: the brushed card with its approved background image, and one save button
 * per attachment, handed to the attachment saver of the signed-in owner.
 */
@Composable
private fun ReceivedMessageCard(auth: AuthRepository, owner: String, content: JSONObject, messageId: String, save: (Pair<String, ByteArray>, String) -> Unit) {
    val en = LocalAppLanguage.current == "en"
    val scope = rememberCoroutineScope()
    // The repository is rebuilt only when auth changes, not for each message.
    val media = remember(auth) { MessageMediaRepository(auth) }
    val appearance = content.optJSONObject("appearance")
    // A campaign that validId rejects becomes null, so image and attachment fetches then get no
    // campaign.
    val campaign = content.optString("campaign").takeIf { AdminRules.validId(it) }
    var image by remember(messageId, owner) { mutableStateOf<ImageBitmap?>(null) }
    var saveError by remember(messageId, owner) { mutableStateOf("") }
    // Runs once per message and owner. A background id rejected by validId skips the fetch, and
    // the image stays null.
    LaunchedEffect(messageId, owner) {
        val background = appearance?.optString("background_asset").orEmpty()
        // A missing or failed background leaves the card on its plain theme.
        if (AdminRules.validId(background)) image = runCatching { withContext(Dispatchers.IO) { loadMessageImage(media, background, campaign, owner) } }.getOrNull()
    }
    // Drawn at once with a null image, then redrawn when the background arrives.
    BrushedMessageCard(content, image)
    val attachments = appearance?.optJSONArray("attachments")
    // One button per entry in the attachments array; a missing array gives none.
    for (index in 0 until (attachments?.length() ?: 0)) {
        val asset = attachments!!.optString(index)
        TextButton(onClick = {
            scope.launch {
                // Each attempt clears the previous error. The fetch runs on IO and save receives
                // its result under the name "anexo-1" for index 0. A failure in either the fetch
                // or save sets the message.
                saveError = ""
                runCatching { save(withContext(Dispatchers.IO) { media.fetch(asset, campaign, owner) }, "anexo-${index + 1}") }
                    .onFailure { saveError = t(en, "Não foi possível salvar o anexo.", "Unable to save the attachment.") }
            }
        }) { Text(t(en, "Salvar anexo ${index + 1}", "Save attachment ${index + 1}")) }
    }
    // Shown under this message's buttons only, separate from the saver's shared message in the
    // dialog.
    if (saveError.isNotBlank()) Text(saveError, style = MaterialTheme.typography.bodySmall)
}
