/*
 * Shows a home-screen notice that offers a manual download of a newer compatible release, and
 * keeps the known update fresh while the screen is in the foreground. The composable tracks
 * whether its hosting lifecycle is resumed and passes that, with the caller's flag, to
 * AppUpdateRules.mayPresent. While that allows it, a LaunchedEffect polls AppUpdateRuntime. The
 * card appears only for an update that newerCompatible accepts and whose versionCode is above the
 * dismissed code stored in shared preferences.
 */
package br.com.calvizo.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.delay

/**
 * Shows a card with a manual download once a compatible update is known. It
 * also runs a background check while the app is resumed, gated by
 * [AppUpdateRules.mayPresent]. The card stays hidden when [safeToShow] is false
 * and for non-direct channels.
 */
@Composable
fun AppUpdateHomeCard(safeToShow: Boolean) {
    // Only the direct channel shows update cards.
    if (!AppUpdateRules.directChannel("direct")) return

    val context = LocalContext.current
    // When the context is not a LifecycleOwner, lifecycle is null, so isResumed stays false and
    // mayPresent always receives false for the resumed argument.
    val lifecycleOwner = context as? LifecycleOwner
    val lifecycle = lifecycleOwner?.lifecycle
    // Seeding from currentState covers a screen that is already resumed before the observer
    // attaches, since no event would arrive to set it.
    val isResumed = remember(lifecycle) {
        mutableStateOf(lifecycle?.currentState == Lifecycle.State.RESUMED)
    }
    DisposableEffect(lifecycle) {
        // Every lifecycle event re-reads currentState rather than mapping the event, so the flag
        // is true only while fully resumed.
        val observer = LifecycleEventObserver { _, _ ->
            isResumed.value = lifecycle?.currentState == Lifecycle.State.RESUMED
        }
        lifecycle?.addObserver(observer)
        // Removing the observer stops it from writing into this composition's state after the card
        // leaves or the lifecycle changes.
        onDispose { lifecycle?.removeObserver(observer) }
    }
    val allowed = AppUpdateRules.mayPresent("direct", isResumed.value, safeToShow)

    // Background cadence: while allowed, refresh the update state once and then
    // about once a minute.
    LaunchedEffect(allowed) {
        // The effect restarts whenever allowed changes, which cancels the running loop at its
        // delay, so polling stops once the screen pauses or safeToShow turns false.
        if (!allowed) return@LaunchedEffect
        AppUpdateRuntime.refresh()
        while (true) {
            delay(60_000L)
            AppUpdateRuntime.refresh()
        }
    }

    if (!allowed) return
    val update = AppUpdateRuntime.available() ?: return
    if (!AppUpdateRules.newerCompatible(
            manifest = update,
            installedCode = 180,
            installedVersion = "0.15.120-qa-r377",
            sdk = Build.VERSION.SDK_INT,
            channel = "direct",
        )
    ) return

    // The early returns above skip these remember calls while the card is hidden, so the dismissed
    // code is read from preferences again when the card reappears.
    val prefs = remember(context) { context.getSharedPreferences("drivemax_updates", Context.MODE_PRIVATE) }
    val dismissedCode = remember(prefs) { mutableIntStateOf(prefs.getInt("dismissed_code", 0)) }
    // A stored dismissed code of 181 hides versions 181 and lower, but 182 shows again. The
    // default of 0 hides nothing with a positive code.
    if (update.versionCode <= dismissedCode.intValue) return

    val en = LocalAppLanguage.current == "en"
    // Keyed on versionCode, so a failed open for one update does not show an error for a newer
    // one.
    val openFailed = remember(update.versionCode) { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
        ),
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = "DriveMax ${update.version}" + if (en) " is available" else " disponível",
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = if (en) {
                    "Download the latest release from CABOOK when parked. " +
                        "Installation remains your choice."
                } else {
                    "Baixe a versão atualizada na CABOOK com o veículo parado. " +
                        "A instalação continua sendo sua escolha."
                },
                style = MaterialTheme.typography.bodySmall,
            )
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The error is set when safeDownloadUrl returns null or startActivity throws, for
                // example when no activity handles the intent. A successful open clears an earlier
                // error.
                TextButton(onClick = {
                    val safeUrl = AppUpdateRules.safeDownloadUrl(update.downloadUrl, update.version)
                    openFailed.value = safeUrl == null || runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(safeUrl))
                                .addCategory(Intent.CATEGORY_BROWSABLE),
                        )
                    }.isFailure
                }) { Text(if (en) "Download" else "Baixar") }
                // Updating the state first hides the card on the next recomposition through the
                // dismissed-code check, while apply writes the value without blocking.
                TextButton(onClick = {
                    dismissedCode.intValue = update.versionCode
                    prefs.edit().putInt("dismissed_code", dismissedCode.intValue).apply()
                }) { Text(if (en) "Dismiss notice" else "Dispensar aviso") }
            }
            if (openFailed.value) {
                Text(
                    text = if (en) "Could not open the download. Try again later."
                    else "Não foi possível abrir o download. Tente novamente depois.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
