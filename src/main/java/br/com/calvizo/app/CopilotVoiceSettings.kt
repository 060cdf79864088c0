/*
 * Builds the copilot voice settings section: a speech-rate slider, a spoken preview of an offer
 * sentence, the auto/male/female profile choice, and a dialog that links an installed TextToSpeech
 * voice to the male or female profile. Its Compose state mirrors the "drivemax" SharedPreferences,
 * and a change listener keeps that state in sync and bumps revision counters that rebuild the
 * sample text. One TextToSpeech engine exists per voiceEngineRevision, is published through
 * textToSpeech, and is shut down when its effect is disposed; returning from the Android TTS
 * settings bumps the revision to replace it. Playback stops on pause, on relevant preference
 * changes, and when voice or copilot access is turned off. A voice can be linked only after it has
 * played successfully in the dialog.
 */
package br.com.calvizo.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.math.round

/**
 * enabled gates the slider, the profile buttons and saving, while playback also needs
 * EffectiveAccessRuntime to allow "copilot".
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CopilotVoiceSettings(enabled: Boolean) {

    val ctx = LocalContext.current

    // Keyed on ctx so the preferences object is fetched again only when the context changes.
    val sp = remember(ctx) {
        ctx.getSharedPreferences("drivemax", Context.MODE_PRIVATE)
    }

    // Read once from preferences through CopilotVoicePolicy.profile; after that it is updated by
    // the profile buttons and by the preference listener.
    var profile by remember {
        mutableStateOf(
            CopilotVoicePolicy.profile(
                sp.getString("car_voice_profile", null)
            )
        )
    }

    var status by remember {
        mutableStateOf(
            sp.getString("car_voice_status", "") ?: ""
        )
    }

    // Holds the engine created by the engine DisposableEffect; it is null before creation and
    // after disposal.
    var textToSpeech by
    remember {
        mutableStateOf<TextToSpeech?>(null)
    }

    // Becomes true only when the engine's init callback reports SUCCESS; the preview and "Associar
    // voz" buttons stay disabled until then.
    var ready by
    remember {
        mutableStateOf(false)
    }

    var showVoiceDialog by
    remember {
        mutableStateOf(false)
    }

    // Only ever set to "male" or "female", because opening the dialog maps "auto" to "male".
    var editingProfile by
    remember {
        mutableStateOf("male")
    }

    // Name of the last voice that played successfully in the dialog; "Escolher" is enabled only
    // for that voice, and it is cleared on profile change, on dialog open and on engine rebuild.
    var testedVoiceName by
    remember {
        mutableStateOf<String?>(null)
    }

    var voiceEnabled by
    remember {
        mutableStateOf(sp.getBoolean("car_voice_enabled", false))
    }

    // Used as a remember key for sampleSpeech, since the preference reads inside that block are
    // not observable state.
    var voiceSettingsRevision by
    remember {
        mutableStateOf(0)
    }

    // Key of the engine DisposableEffect; incrementing it shuts the current engine down and
    // creates a new one.
    var voiceEngineRevision by
    remember {
        mutableStateOf(0)
    }

    var speechRate by
    remember {
        mutableFloatStateOf(CopilotSpeechRate.read(sp))
    }

    // Read on each recomposition rather than remembered; a ui_language change bumps
    // voiceSettingsRevision, which causes the recomposition that re-reads it.
    val uiLanguage = sp.getString("ui_language", "pt") ?: "pt"
    val appearanceAllowed = EffectiveAccessRuntime.allows("appearance")

    // The saved style and metric choices inside are re-read only when a key changes, which is why
    // the listener bumps voiceSettingsRevision for those keys.
    val sampleSpeech = remember(
        uiLanguage,
        voiceSettingsRevision,
        appearanceAllowed
    ) {
        // Without appearance access the "original" model is used whatever overlay_model holds.
        val overlayModel = Appearance.model(if (appearanceAllowed) sp.getString("overlay_model", null) else "original")
        val selectedMetrics =
        OverlayMetricPolicy.effective(
                overlayModel,
                sp.getString("presentation_mode", null),
                sp.getString("overlay_metrics", null),
                sp.getString("summary_metrics", null),
        AccessCustomization(appearanceAllowed, true).metricLimit,
                sp.getString("trio_metrics", null))

        // The example numbers agree with each other: 32 over 12 km gives 8/3 per km, 32 over 30
        // min gives 16/15 per min or 64 per hour, and 32 − 12.6 cost leaves 19.4.
        OfferPresentation.automaticSentence(
            TripResult(
                fare = 32.0,
                totalKm = 12.0,
                totalMin = 30.0,
                perKm = 8.0 / 3.0,
                perHour = 64.0,
                perMin = 16.0 / 15.0,
                estimatedCost = 12.6,
                estimatedBalance = 19.4,
                grade = "BOA"
            ),
            uiLanguage,
            sp.getString("car_voice_style", "objective"),
        "com.ubercab.driver",
            selectedMetrics,
            overlayModel
        )
    }

    // Also stores an incremented "car_voice_android_revision", starting from 0 when absent, so the
    // return from Android settings is recorded in preferences as well.
    fun finishAndroidVoiceSettings() {
        // Voices may have changed in Android settings: drop the tested voice and rebuild the engine.
        testedVoiceName = null
        // Disables preview and association until the replacement engine reports it is initialized.
        ready = false
        voiceEngineRevision++

        sp.edit()
            .putLong(
                "car_voice_android_revision",
                sp.getLong("car_voice_android_revision", 0L) + 1L
            )
            .apply()
    }

    // The result code is ignored; every return from the settings screen goes through
    // finishAndroidVoiceSettings.
    val voiceSettingsLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            finishAndroidVoiceSettings()
        }

    // Gates only the preview buttons; the "Escolher" button checks its own conditions.
    val previewActive =
        enabled && EffectiveAccessRuntime.allows("copilot")

    // When the context is not a LifecycleOwner, lifecycle is null and no pause observer is
    // registered.
    val lifecycleOwner =
        ctx as? LifecycleOwner

    val lifecycle = lifecycleOwner?.lifecycle

    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (
                event == Lifecycle.Event.ON_PAUSE
            ) {
                // Reads textToSpeech when the event arrives, so it stops whichever engine is
                // current at that moment.
                CopilotSpeechPlayback.stop(textToSpeech)
            }
        }

        lifecycle?.addObserver(observer)

        onDispose {
            lifecycle?.removeObserver(observer)
        }
    }

    DisposableEffect(ctx, voiceEngineRevision) {
        // Keeps a late init callback from setting ready after this engine has been shut down.
        var disposed = false

        val engine = TextToSpeech(ctx) { success ->
            if (!disposed) {
                ready = success == TextToSpeech.SUCCESS
            }
        }

        textToSpeech = engine

        // The onDispose block keeps a reference to this listener and unregisters it with the
        // engine.
        val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->

            if (
                key == "car_voice_profile"
            ) {
                profile =
                    CopilotVoicePolicy.profile(
                        sp.getString(
                            key,
                            null
                        )
                    )
            }

            if (
                key == "car_voice_status"
            ) {
                status =
                    sp.getString(
                        key,
                        ""
                    ) ?: ""
            }

            // Settings that change the sample text stop playback and rebuild the preview.
            if (key == "car_voice_style" || key == "overlay_model" || key == "presentation_mode" || key == "overlay_metrics" || key == "summary_metrics" || key == "trio_metrics" || key == "ui_language" || key == "car_voice_profile" || key == "car_voice_rate") {
                CopilotSpeechPlayback.stop(engine)
                voiceSettingsRevision++
            }

            // Keeps the slider in step with a rate written elsewhere, for example by this slider's
            // own onValueChangeFinished.
            if (key == "car_voice_rate") { speechRate = CopilotSpeechRate.read(sp) }

            if (
                key == "car_voice_enabled"
            ) {
                voiceEnabled =
                    sp.getBoolean(
                        key,
                        false
                    )

                // Turning voice off stops speech at once; turning it on starts nothing.
                if (!voiceEnabled) {
                    CopilotSpeechPlayback.stop(
                        engine
                    )
                }
            }
        }

        sp.registerOnSharedPreferenceChangeListener(
            preferenceListener
        )

        // Steps run in order: block the init callback, stop listening, stop speech, shut down,
        // clear ready. textToSpeech is cleared only if it still refers to this engine.
        onDispose {
            disposed = true
            sp.unregisterOnSharedPreferenceChangeListener(preferenceListener)
            CopilotSpeechPlayback.stop(engine)
            engine.shutdown()
            ready = false
            if (textToSpeech === engine) {
                textToSpeech = null
            }
        }
    }

    // Runs again whenever a key changes. When everything is allowed and the engine is ready, it
    // sets media/speech audio attributes and applies the saved voice. If allowed but not ready, it
    // does nothing. Otherwise it stops speech.
    LaunchedEffect(enabled, voiceEnabled, ready, profile) {
        if (enabled && voiceEnabled && EffectiveAccessRuntime.allows("copilot")) {
            if (ready) { textToSpeech?.apply { setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()); CopilotVoices.apply(this, sp) } }
        } else { CopilotSpeechPlayback.stop(textToSpeech) }
    }

    CopilotVolumeSettings(enabled)

    PremiumLabel {
        // Rounding before toInt keeps a float such as 1.05f from showing as 104% after plain
        // truncation.
        Text(
            text = (if (LocalAppLanguage.current == "en") "Speech speed · " else "Velocidade da fala · ") +
                round(speechRate * 100).toInt() + "%",
            fontSize = 13.sp
        )
    }

    // Dragging only updates local state; the normalized rate is saved on release, and only if the
    // section is enabled and copilot access is allowed. The range 0.75–1.5 with 14 steps gives 16
    // positions 0.05 apart, since (1.5 − 0.75) / 15 = 0.05.
    DriveMaxSlider(
        value = speechRate,
        onValueChange = { speechRate = CopilotSpeechRate.normalize(it) },
        onValueChangeFinished = {
            if (enabled && EffectiveAccessRuntime.allows("copilot")) sp.edit().putFloat("car_voice_rate", CopilotSpeechRate.normalize(speechRate)).apply()
        },
        valueRange = 0.75f..1.5f,
        steps = 14,
        enabled = enabled
    )

    Text(
        "Prévia da leitura do cartão",
        style = MaterialTheme.typography.titleSmall
    )

    Text(
        if (LocalAppLanguage.current == "en")
            "Example values."
        else
            "Valores de exemplo.",
        style =
            MaterialTheme.typography
                .bodySmall
    )

    Text(
        sampleSpeech,
        style =
            MaterialTheme.typography
                .bodyMedium
    )

    // The saved voice is applied before speaking. If applying fails, car_voice_status is re-read
    // from preferences. Speech is asked not to replace what is already playing, and a false result
    // shows the wait message.
    TextButton(
        onClick = {
            val engine = textToSpeech

            if (engine != null && EffectiveAccessRuntime.allows("copilot")) {
                if (!CopilotVoices.apply(engine, sp)) {
                    status = sp.getString("car_voice_status", "") ?: ""
                } else if (
                    !CopilotSpeechPlayback.speak(
                        engine,
                        sampleSpeech,
                        replacePrevious = false
                    )
                ) {
                    status = "Aguarde o aviso da oferta terminar e tente ouvir a amostra novamente."
                }
            }
        },
        enabled = previewActive && ready
    ) {
        Text("Ouvir prévia da leitura")
    }

    // Always enabled, so speech can be stopped even when the section is disabled.
    TextButton(
        onClick = {
            CopilotSpeechPlayback.stop(
                textToSpeech
            )
        }
    ) {
        Text("Parar leitura")
    }

    Text(
        text = "Voz do copiloto",
        fontSize = 12.sp
    )

    FlowRow(
        horizontalArrangement =
            Arrangement.spacedBy(4.dp)
    ) {
        // Each option stops speech, clears the tested voice, updates state at once and saves it.
        // The listener then also sees car_voice_profile and rebuilds the sample. The current
        // option's button is disabled.
        listOf("auto", "male", "female").forEach { option ->
            TextButton(
                onClick = {
                    CopilotSpeechPlayback.stop(textToSpeech)
                    testedVoiceName = null
                    profile = option
                    sp.edit().putString("car_voice_profile", option).apply()
                },
                enabled = enabled && profile != option
            ) {
                Text(
                    when (option) {
                        "auto" -> if (uiLanguage == "en") "Automatic" else "Automática"
                        "male" -> if (uiLanguage == "en") "Male voice" else "Voz masculina"
                        else -> if (uiLanguage == "en") "Female voice" else "Voz feminina"
                    }
                )
            }
        }
    }

    LearnMoreBox(
        "escolha da voz",
        "voice selection"
    ) {
        Text(
            if (uiLanguage == "en")
                "Choose and preview a voice here. Android settings are optional for managing installed voices; they do not replace a saved association."
            else
                "Escolha e ouça a voz aqui no app. O ajuste no Android é opcional para gerenciar vozes instaladas; não substitui uma associação salva.",
            fontSize = 11.sp
        )
    }

    if (status.isNotBlank()) {
        Text(
            status,
            fontSize = 11.sp,
            color =
                MaterialTheme.colorScheme
                    .onSurfaceVariant
        )
    }

    FlowRow(
        horizontalArrangement =
            Arrangement.spacedBy(4.dp)
    ) {
        // An "auto" profile opens the dialog for the male voice; the button needs a ready engine.
        TextButton(
            onClick = {
                val initialProfile =
                    profile.takeIf {
                        it != "auto"
                    }
                        ?: "male"

                editingProfile =
                    initialProfile

                testedVoiceName = null

                showVoiceDialog = true
            },
            enabled = enabled && ready
        ) {
            Text(
                if (uiLanguage == "en")
                    "Associate voice"
                else
                    "Associar voz"
            )
        }
    }

    // Launches the TTS settings action. runCatching catches the failure when no activity handles
    // it and shows manual instructions in status instead.
    TextButton(
        onClick = {
            CopilotSpeechPlayback.stop(
                textToSpeech
            )

            runCatching {
                voiceSettingsLauncher.launch(
                    Intent(
                        "com.android.settings.TTS_SETTINGS"
                    )
                )
            }.onFailure {
                status =
                    if (uiLanguage == "en") {
                        "Open Android Settings → Text-to-speech."
                    } else {
                        "Abra Configurações do Android → Texto para voz."
                    }
            }
        }
    ) {
        Text(
            if (uiLanguage == "en")
                "Adjust in Android"
            else
                "Ajustar no Android"
        )
    }

    // Dismissing and "Concluir" both only stop speech and close the dialog; a voice is saved only
    // through "Escolher".
    if (showVoiceDialog) {
        AlertDialog(
            onDismissRequest = {
                CopilotSpeechPlayback.stop(textToSpeech)

                showVoiceDialog = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        CopilotSpeechPlayback.stop(
                            textToSpeech
                        )
                        showVoiceDialog = false
                    }
                ) {
                    Text("Concluir")
                }
            },
            title = {
                Text(
                    "Associar voz " +
                        if (
                            editingProfile == "male"
                        ) {
                            "masculina"
                        } else {
                            "feminina"
                        }
                )
            },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 360.dp)
                        .verticalScroll(
                            rememberScrollState()
                        ),
                    verticalArrangement =
                        Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        if (
                            LocalAppLanguage.current == "en"
                        ) {
                            "Listen and select the voice you want for this profile."
                        } else {
                            "Ouça e selecione a voz que deseja usar neste perfil."
                        },
                        fontSize = 12.sp
                    )

                    // Lists voices for the ui_language read fresh from preferences; the list is
                    // empty when there is no engine.
                    val voices = textToSpeech?.let { engine ->
                        CopilotVoices.installed(
                            engine,
                            sp.getString("ui_language", "pt") ?: "pt"
                        )
                    }.orEmpty()

                    if (voices.isEmpty()) {
                        Text(
                            "Nenhuma voz offline instalada para este idioma."
                        )
                    }

                    voices.forEach {
                        localInstalledVoice ->

                        Text(
                            "${localInstalledVoice
                                .locale
                                .toLanguageTag()} · " +
                                localInstalledVoice.name,
                            fontSize = 12.sp
                        )

                        // "Escolher" is enabled only for the voice that was just previewed. It
                        // saves the link through CopilotVoices.associate for editingProfile, then
                        // applies the saved voice, stops speech and closes the dialog; nothing
                        // happens if associate returns false.
                        Row(
                            verticalAlignment =
                                Alignment.Top,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // Before playing, the engine's installed list is checked again,
                            // because the list on screen may be stale.
                            TextButton(
                                onClick = {
                                    val engine = textToSpeech

                                    if (
                                        EffectiveAccessRuntime.allows("copilot") &&
                                        engine != null
                                    ) {
                                        // Only play a voice the engine still reports as installed.
                                        val voiceStillInstalled =
                                            CopilotVoices.installed(
                                                engine,
                                                sp.getString("ui_language", "pt") ?: "pt"
                                            ).any {
                                                it.name ==
                                                    localInstalledVoice.name
                                            }

                                        // Uses the saved rate, not the slider's unsaved value, so
                                        // the preview matches what will be used later.
                                        engine.setSpeechRate(CopilotSpeechRate.read(sp))

                                        // It plays only if setVoice returns SUCCESS, the engine
                                        // then reports that same voice name, and speak accepts the
                                        // text. Any exception counts as a failure. The engine
                                        // keeps this voice until the saved one is applied again.
                                        val played = voiceStillInstalled && runCatching {
                                            engine.setVoice(
                                                localInstalledVoice
                                            ) == TextToSpeech.SUCCESS &&
                                                engine.voice?.name ==
                                                localInstalledVoice.name &&
                                                CopilotSpeechPlayback.speak(
                                                    engine,
                                                    sampleSpeech,
                                                    replacePrevious = false
                                                )
                                        }.getOrDefault(false)

                                        if (played) {
                                            testedVoiceName =
                                                localInstalledVoice.name
                                        } else {
                                            testedVoiceName = null

                                            status =
                                                "Não foi possível reproduzir essa voz."
                                        }
                                    }
                                },
                                enabled = previewActive
                            ) { Text("Ouvir prévia") }; TextButton(onClick = { val engine = textToSpeech; if (EffectiveAccessRuntime.allows("copilot") && engine != null && CopilotVoices.associate(engine, sp, editingProfile, localInstalledVoice)) { CopilotVoices.apply(engine, sp); CopilotSpeechPlayback.stop(engine); showVoiceDialog = false } }, enabled = enabled && testedVoiceName == localInstalledVoice.name) { Text("Escolher") }
                        }
                    }
                }
            }
        )
    }
}
