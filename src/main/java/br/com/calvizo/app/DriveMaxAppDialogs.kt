package br.com.calvizo.app

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat

// The dialog slots of DriveMaxAppContent and the start and stop of automatic offer reading.

/** Closes the overlay help once Android reports the overlay permission as granted. */
internal suspend fun overlayHelpEffect(startControlState: State<StartControlState>, overlaySetupHelp: MutableState<Boolean>) {
    if (startControlState.value.overlayAllowed) overlaySetupHelp.value = false
}

@Composable
internal fun overlaySetupConfirm(activity: MainActivity, overlaySetupHelp: MutableState<Boolean>, languageChoice: MutableState<String>, notice: MutableState<String>) {
    TextButton(onClick = {
        overlaySetupHelp.value = false
        runCatching {
            activity.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}")))
        }.onFailure { notice.value = localized(languageChoice, "Autorize a sobreposição no Android.", "Authorize the overlay in Android.") }
    }) { Text("Abrir configurações de sobreposição") }
}

@Composable
internal fun overlaySetupDismiss(page: NativeNavigationState, overlaySetupHelp: MutableState<Boolean>, languageChoice: MutableState<String>) {
    TextButton(onClick = { overlaySetupHelp.value = false; page.navigate("permissoes_controles") }) {
        Text(localized(languageChoice, "Revisar permissões e leitura", "Review permissions and reading"))
    }
}

@Composable
internal fun overlaySetupTitle(languageChoice: MutableState<String>) {
    Text(localized(languageChoice, "Permissão de sobreposição necessária", "Overlay permission required"))
}

@Composable
internal fun overlaySetupText(languageChoice: MutableState<String>) {
    Text(localized(languageChoice,
        "Volte ao aplicativo de transporte somente quando for seguro. O Android exige permissão de sobreposição; na falta dela, o sistema abrirá a tela de autorização.",
        "Return to the transport app only when safe. Android requires overlay permission; without it, the system opens the authorization screen."))
}

@Composable
internal fun workdayStopConfirm(prefs: SharedPreferences, activity: MainActivity, workdayDialog: MutableState<String?>, languageChoice: MutableState<String>) {
    TextButton(onClick = { workdayDialog.value = null; stopAutomaticReading(prefs, activity) }) {
        Text(localized(languageChoice, "Pausar semáforo", "Pause signal"))
    }
}

@Composable
internal fun workdayStopDismiss(workdayDialog: MutableState<String?>, languageChoice: MutableState<String>) {
    TextButton(onClick = { workdayDialog.value = null }) { Text(localized(languageChoice, "Cancelar", "Cancel")) }
}

@Composable
internal fun workdayStopTitle(languageChoice: MutableState<String>) {
    Text(localized(languageChoice, "Pausar o semáforo?", "Pause the signal?"))
}

@Composable
internal fun workdayStopText(languageChoice: MutableState<String>) {
    Text(localized(languageChoice,
        "A leitura de ofertas para até você iniciar o semáforo de novo. A jornada continua aberta.",
        "Offer reading stops until you start the signal again. The workday stays open."))
}

@Composable
internal fun workdayPauseConfirm(
    workdayStore: WorkdayStore, prefs: SharedPreferences, activity: MainActivity, workdayResumeOffered: MutableState<Boolean>,
    workdayDialog: MutableState<String?>, languageChoice: MutableState<String>, notice: MutableState<String>,
) {
    TextButton(onClick = {
        workdayDialog.value = null
        val paused = runCatching { workdayStore.unfinished()?.let { workdayStore.pauseOperation(it, System.currentTimeMillis()) } }.getOrNull()
        if (paused == null) {
            notice.value = localized(languageChoice, "Não foi possível pausar a jornada.", "The workday could not be paused.")
        } else {
            stopAutomaticReading(prefs, activity)
            workdayResumeOffered.value = true
        }
    }) { Text(localized(languageChoice, "Pausar jornada", "Pause workday")) }
}

@Composable
internal fun workdayPauseDismiss(workdayDialog: MutableState<String?>, languageChoice: MutableState<String>) =
    workdayStopDismiss(workdayDialog, languageChoice)

@Composable
internal fun workdayPauseTitle(languageChoice: MutableState<String>) {
    Text(localized(languageChoice, "Pausar a jornada?", "Pause the workday?"))
}

@Composable
internal fun workdayPauseText(languageChoice: MutableState<String>) {
    Text(localized(languageChoice,
        "O tempo da jornada para de contar e a leitura de ofertas é pausada até você retomar.",
        "Workday time stops counting and offer reading is paused until you resume."))
}

@Composable
internal fun workdayResumeConfirm(
    workdayDialog: MutableState<String?>, page: NativeNavigationState, prefs: SharedPreferences,
    platformChoicePending: MutableState<Boolean>, activity: MainActivity, workdayStore: WorkdayStore,
    finishAfterWorkday: MutableState<Boolean>, workdayReturnToTransport: MutableState<Boolean>,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>, notice: MutableState<String>,
    languageChoice: MutableState<String>, autoConsent: MutableState<Boolean>, overlaySetupHelp: MutableState<Boolean>,
    readerSetupHelp: MutableState<Boolean>,
) {
    TextButton(onClick = {
        workdayDialog.value = null
        val resumed = runCatching { workdayStore.unfinished()?.let { workdayStore.resumeOperation(it, System.currentTimeMillis()) } }.getOrNull()
        if (resumed == null) {
            notice.value = localized(languageChoice, "Não foi possível retomar a jornada.", "The workday could not be resumed.")
        } else {
            activity.clearWorkdayCloseRequest()
            startAutomaticReading(
                prefs, activity, workdayStore, notificationPermission, page, notice, platformChoicePending, languageChoice,
                autoConsent, overlaySetupHelp, readerSetupHelp, workdayDialog, finishAfterWorkday, workdayReturnToTransport,
                workdayReturnToTransport.value,
            )
        }
    }) { Text("Retomar jornada") }
}

@Composable
internal fun workdayResumeDismiss(workdayDialog: MutableState<String?>, finishAfterWorkday: MutableState<Boolean>) {
    TextButton(onClick = { workdayDialog.value = null; finishAfterWorkday.value = false }) { Text("Agora não") }
}

@Composable
internal fun workdayResumeTitle() {
    Text("Retomar jornada?")
}

@Composable
internal fun workdayResumeText() {
    Text("Sua jornada está pausada. Ao retomar, o tempo volta a contar e o semáforo é iniciado.")
}

/**
 * Starts the signal: each missing step (reading consent, overlay permission, screen-reading
 * service, an open workday, the driver platform) opens its own prompt and stops here; the prompt
 * calls back once done. With every step in place, reading is requested, the overlay service starts
 * and, when asked, the chosen driver app is brought back. restartAfterCancel restarts reading for
 * the workday already open without asking for it again.
 */
internal fun startAutomaticReading(
    prefs: SharedPreferences,
    activity: MainActivity,
    workdayStore: WorkdayStore,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    page: NativeNavigationState,
    notice: MutableState<String>,
    platformChoicePending: MutableState<Boolean>,
    languageChoice: MutableState<String>,
    autoConsent: MutableState<Boolean>,
    overlaySetupHelp: MutableState<Boolean>,
    readerSetupHelp: MutableState<Boolean>,
    workdayDialog: MutableState<String?>,
    finishAfterWorkday: MutableState<Boolean>,
    workdayReturnToTransport: MutableState<Boolean>,
    returnToTransport: Boolean,
    restartAfterCancel: Boolean = false,
) {
    workdayReturnToTransport.value = returnToTransport
    if (!prefs.getBoolean("auto_read_consent", false) || !prefs.getBoolean("auto_ocr_consent", false)) {
        autoConsent.value = true
        return
    }
    if (!Settings.canDrawOverlays(activity)) {
        overlaySetupHelp.value = true
        return
    }
    if (!ReaderAuthorization.isEnabled(activity)) {
        readerSetupHelp.value = true
        return
    }
    val open = runCatching { workdayStore.unfinished() }.getOrNull()
    if (!restartAfterCancel && open == null) {
        workdayDialog.value = "open"
        return
    }
    if (!restartAfterCancel && open?.paused == true) {
        workdayDialog.value = "resume"
        return
    }
    val platform = ReaderPlatformSelection.selected(prefs.getString(ReaderPlatformSelection.KEY, null))
    if (platform == null) {
        platformChoicePending.value = true
        page.navigate("inicio")
        return
    }
    if (Build.VERSION.SDK_INT >= 33 &&
        ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    AutomaticReadingSession.request(prefs, ReaderRuntime.bound)
    runCatching { ContextCompat.startForegroundService(activity, Intent(activity, OfferOverlayService::class.java)) }
        .onFailure { notice.value = localized(languageChoice, "O Android não permitiu iniciar o painel. Confira as permissões e tente novamente.", "Android did not allow the panel to start. Check the permissions and try again.") }
    if (returnToTransport) activity.packageManager.getLaunchIntentForPackage(platform)?.let { runCatching { activity.startActivity(it) } }
    if (finishAfterWorkday.value) {
        finishAfterWorkday.value = false
        activity.finish()
    }
}

/** Stops the signal: reading is no longer requested and the panel hides. */
internal fun stopAutomaticReading(prefs: SharedPreferences, activity: MainActivity) {
    prefs.edit().putBoolean("auto_read_enabled", false).putBoolean("auto_visible", false).apply()
    activity.clearWorkdayCloseRequest()
}
