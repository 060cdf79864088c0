/*
 * Renders the trip voice-phrase settings: a reusable on/off toggle and a full section with tone,
 * sample previews and an opt-in city weather notice. Both composables read per-user flags from the
 * "drivemax" SharedPreferences and keep their Compose state in step through change listeners, so
 * writes made elsewhere show up live. Every write is gated by the copilot access check and by
 * DriverHistoryStore.ownerUnchanged(owner), so an action begun for one user is dropped once
 * another user is current. The section owns a TripPhraseSpeaker tied to the composition, and it
 * silences speech and blocks actions while the host lifecycle is paused.
 */
package br.com.calvizo.app

import android.content.Context
import android.content.SharedPreferences
import android.location.Geocoder
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.launch
import java.time.ZoneId

/**
 * Shows the current user's trip-phrase enable flag, as an icon toggle when compact is true or as a
 * full-width labelled switch otherwise.
 */
@Composable
fun TripPhrasesToggle(compact: Boolean = false) {
    val ctx = LocalContext.current
    // owner keys every preference through TripReminderStore, and the remember(owner) calls below
    // rebuild state when the signed-in user changes.
    val owner = EffectiveAccessRuntime.current().userId
    // TripPhraseSettings opens the same preferences file, so both composables read and write the
    // same keys.
    val p = remember(ctx) { ctx.getSharedPreferences("drivemax", Context.MODE_PRIVATE) }
    val en = LocalAppLanguage.current == "en"
    // Keyed by owner so switching users discards the previous user's value and reloads it from
    // preferences.
    val enabled = remember(owner) { mutableStateOf(TripReminderStore.enabled(p, owner)) }
    // The listener mirrors writes to this user's enabled key from any source, such as a second
    // toggle shown elsewhere; keying on p and owner re-registers it for a new user.
    DisposableEffect(p, owner) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == TripReminderStore.enabledKey(owner)) enabled.value = TripReminderStore.enabled(p, owner)
        }
        p.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering on dispose stops a composable that has left the screen from receiving
        // later changes.
        onDispose { p.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Read on each recomposition; it disables the control and is checked again inside update.
    val allowed = EffectiveAccessRuntime.allows("copilot")
    // Writes only when copilot is allowed and the owner captured at composition is still current,
    // otherwise the tap is ignored. Local state is set directly so the control updates without
    // waiting for the listener.
    fun update(value: Boolean) {
        if (allowed && DriverHistoryStore.ownerUnchanged(owner)) {
            p.edit().putBoolean(TripReminderStore.enabledKey(owner), value).apply()
            enabled.value = value
        }
    }
    // Compact mode returns right after the icon toggle, so the Row is never composed in that mode.
    if (compact) {
        IconToggleButton(enabled.value, { update(it) }, enabled = allowed) {
            PremiumLabel {
                Text(if (en) "Trip notices" else "Avisos da viagem")
            }
        }
        return
    }
    Row(
        Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top,
    ) {
        PremiumLabel {
            Text(if (en) "Voice phrases" else "Frases por voz")
        }
        Switch(enabled.value, { update(it) }, enabled = allowed)
    }
}

/**
 * Full settings section for trip voice phrases; all actions go through valid(), which combines
 * screen activity, unchanged owner and copilot access.
 */
@Composable
fun TripPhraseSettings() {
    val ctx = LocalContext.current
    val owner = EffectiveAccessRuntime.current().userId
    val p = remember(ctx) { ctx.getSharedPreferences("drivemax", Context.MODE_PRIVATE) }
    val en = LocalAppLanguage.current == "en"
    val scope = rememberCoroutineScope()
    // ready starts false for each owner and is set true only by the callback given to
    // TripPhraseSpeaker; the preview buttons and the spoken forecast wait on it.
    val ready = remember(owner) { mutableStateOf(false) }
    // A new speaker is built when ctx or owner changes; the effect keyed on speaker closes the
    // previous one.
    val speaker = remember(ctx, owner) { TripPhraseSpeaker(ctx, p) { ready.value = true } }
    // activeScreen is the part of valid() that tracks the screen; it turns false on pause or
    // disposal, so pending coroutine results stop acting.
    val activeScreen = remember(owner) { mutableStateOf(true) }
    DisposableEffect(speaker) {
        onDispose {
            // Cleared before close so any valid() check made by a pending coroutine after disposal
            // fails.
            activeScreen.value = false
            speaker.close()
        }
    }
    // Only a Context that is itself a LifecycleOwner yields a lifecycle; when it is null no
    // observer is added and activeScreen only changes on dispose.
    val lifecycle = (ctx as? LifecycleOwner)?.lifecycle
    DisposableEffect(lifecycle, speaker) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) activeScreen.value = true
            // On pause, speech is cut and actions are blocked until the next resume sets
            // activeScreen back to true.
            if (event == Lifecycle.Event.ON_PAUSE) {
                activeScreen.value = false
                speaker.stop()
            }
        }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }
    // Both flags read as false when this owner has never stored them.
    val weather = remember(owner) { mutableStateOf(p.getBoolean(TripReminderStore.weatherKey(owner), false)) }
    val technology = remember(owner) { mutableStateOf(p.getBoolean(TripReminderStore.techKey(owner), false)) }
    // city may be null; the weather preview button stays disabled while it is.
    val city = remember(owner) { mutableStateOf(TripWeatherCity.parse(p.getString(TripReminderStore.cityKey(owner), null))) }
    // consent only opens the dialog and is never stored, so turning weather on asks every time.
    val consent = remember(owner) { mutableStateOf(false) }
    // query, results, busy and status live only on screen, reset per owner and never written to
    // preferences.
    val query = remember(owner) { mutableStateOf("") }
    val results = remember(owner) { mutableStateOf(listOf<TripWeatherCity>()) }
    val busy = remember(owner) { mutableStateOf(false) }
    val status = remember(owner) { mutableStateOf("") }
    // Keeps weather, city and tone in step with writes from elsewhere; the enabled flag is tracked
    // by TripPhrasesToggle's own listener.
    DisposableEffect(p, owner) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == TripReminderStore.weatherKey(owner)) weather.value = p.getBoolean(key, false)
            else if (key == TripReminderStore.cityKey(owner)) {
                city.value = TripWeatherCity.parse(p.getString(key, null))
            } else if (key == TripReminderStore.techKey(owner)) technology.value = p.getBoolean(key, false)
        }
        p.registerOnSharedPreferenceChangeListener(listener)
        onDispose { p.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    val allowed = EffectiveAccessRuntime.allows("copilot")
    // Actions apply only while the screen is resumed, the same user is signed in and copilot is allowed.
    fun valid() = activeScreen.value && DriverHistoryStore.ownerUnchanged(owner) &&
        EffectiveAccessRuntime.allows("copilot")
    // Builds a sample for TripReminderRules.Due(0, kind) at the current time in the system zone
    // and language; valid is passed as a lambda, so the speaker gets a check it can run again
    // rather than a fixed result.
    fun preview(kind: String) {
        if (!valid()) return
        speaker.speak(owner, { valid() }) {
            TripReminderRules.body(
                TripReminderRules.Due(0, kind),
                System.currentTimeMillis(), ZoneId.systemDefault(), en,
            )
        }
        // Read right after speak, so the hint reflects the speaker's state after this attempt.
        if (speaker.voiceUnavailable) {
            status.value = if (en) "Preview and assign a voice to the Male profile in Voice copilot."
            else "Ouça e associe uma voz ao perfil Masculina em Copiloto por voz."
        }
    }
    CompactSettingsSection(if (en) "Voice phrases" else "Frases por voz") {
        TripPhrasesToggle()
        Text(
            if (en) "Notice voice: Male" else "Voz dos avisos: Masculina",
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            if (en) "Random notices every 10 minutes of active reading, independently of ride acceptance."
            else "Avisos aleatórios a cada 10 minutos de leitura ativa, sem depender do aceite.",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Text(if (en) "Technological tone" else "Tom tecnológico")
            // Writes the tone flag and stops current speech; taps are ignored when valid() fails.
            Switch(technology.value, { value ->
                if (valid()) {
                    technology.value = value
                    p.edit().putBoolean(TripReminderStore.techKey(owner), value).apply()
                    speaker.stop()
                }
            }, enabled = allowed)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both sample buttons stay disabled until ready is true; the kinds passed are "belt"
            // and "time".
            TextButton({ preview("belt") }, enabled = allowed && ready.value) {
                Text(if (en) "Preview seatbelt" else "Ouvir cinto")
            }
            TextButton({ preview("time") }, enabled = allowed && ready.value) {
                Text(if (en) "Preview time" else "Ouvir hora")
            }
        }
        // Stop is always enabled, even without copilot access.
        TextButton({ speaker.stop() }) {
            Text(if (en) "Stop" else "Parar")
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Text(if (en) "Weather notice" else "Aviso do clima")
            // Turning weather off applies at once and clears speech and status; turning it on only
            // opens the consent dialog, and the flag is written only from its Continue button.
            Switch(weather.value, { value ->
                if (!value && valid()) {
                    weather.value = false
                    p.edit().putBoolean(TripReminderStore.weatherKey(owner), false).apply()
                    speaker.stop()
                    status.value = ""
                } else if (value && valid()) consent.value = true
            }, enabled = allowed)
        }
        // City controls are composed only while the weather flag is on.
        if (weather.value) {
            Text(
                city.value?.let { (if (en) "Confirmed city: " else "Cidade confirmada: ") + it.name } ?: (if (en) "Enter, search and select a city to confirm." else "Informe, busque e selecione a cidade para confirmar."),
                style = MaterialTheme.typography.bodySmall,
            )
            // Input is cut to 80 characters on every change.
            OutlinedTextField(
                query.value, { query.value = it.take(80) },
                Modifier.fillMaxWidth(), singleLine = true,
                label = { Text(if (en) "City and state" else "Cidade e estado") },
                placeholder = { Text("Campinas, SP") },
            )
            TextButton({
                if (valid()) {
                    // Any digit rejects the query before the geocoder is reached, e.g.
                    // "Springfield 12" shows the city-and-state message.
                    if (query.value.any(Char::isDigit)) {
                        status.value = if (en) "Enter city and state only." else "Informe somente cidade e estado."
                        return@TextButton
                    }
                    // Without a platform geocoder the search ends with a message and no state
                    // change.
                    if (!Geocoder.isPresent()) {
                        status.value = if (en) "City search is unavailable on this Android device. No city was changed."
                        else "Busca de cidades indisponível neste Android. Nenhuma cidade foi alterada."
                        return@TextButton
                    }
                    // busy disables the search and weather buttons; old results are cleared so a
                    // stale option cannot be picked during the search.
                    busy.value = true
                    status.value = ""
                    results.value = emptyList()
                    // The trimmed query is captured before launching, so typing during the search
                    // does not change what is looked up; on success the field is reset to it.
                    val requested = query.value.trim()
                    scope.launch {
                        // runCatching turns any exception from the search into a failure handled
                        // below.
                        val found = runCatching {
                            ctx.geocoder().searchWeatherCities(requested)
                        }
                        // The outcome is discarded when another user is current or the screen is
                        // no longer active.
                        if (!DriverHistoryStore.ownerUnchanged(owner) ||
                            activeScreen.value == false
                        ) {
                            busy.value = false
                            return@launch
                        }
                        found.onSuccess {
                            // An empty list is reported as no match and leaves results empty.
                            if (it.isEmpty()) {
                                status.value = if (en) "No match. Try city and state." else "Nenhum resultado encontrado. Informe cidade e estado."
                                return@onSuccess
                            }
                            results.value = it
                            query.value = requested
                        }.onFailure {
                            status.value = if (en) "City search unavailable. No city was changed."
                            else "Busca indisponível. Nenhuma cidade foi alterada."
                        }
                        busy.value = false
                    }
                }
            }, enabled = allowed && !busy.value && query.value.trim().length >= 3) {
                Text(if (busy.value) (if (en) "Searching…" else "Buscando…") else (if (en) "Search city" else "Buscar cidade"))
            }
            // Each label joins name, admin1 and country and skips nulls, so a city with no admin1
            // shows as "name, country".
            results.value.forEach { option ->
                TextButton({
                    if (valid()) {
                        speaker.stop()
                        city.value = option
                        // Saving a new city also removes this owner's cached forecast in the same
                        // edit, so a forecast for the old city is not kept under the new one.
                        p.edit().putString(TripReminderStore.cityKey(owner), option.json())
                            .remove(TripReminderStore.cacheKey(owner)).apply()
                        results.value = emptyList()
                        status.value = if (en) "City confirmed. Tap Preview weather now." else "Cidade confirmada. Toque em Ouvir clima agora."
                    }
                }) {
                    Text(
                        listOfNotNull(option.name, option.admin1, option.country).joinToString(", "),
                    )
                }
            }
            // The weather preview runs only with a selected city and when valid() holds.
            TextButton({
                city.value?.let { selected ->
                if (valid()) {
                    busy.value = true
                    status.value = if (en) "Checking forecast…" else "Consultando previsão…"
                    scope.launch {
                        val forecast = runCatching {
                            // The forecast is requested for the selected city's stored
                            // coordinates.
                            fetchTripWeather(selected.latitude, selected.longitude, selected.name)
                        }
                        // The full valid() is used here, so a result arriving after pause, user
                        // change or lost access is dropped.
                        if (!valid()) {
                            busy.value = false
                            return@launch
                        }
                        forecast.onSuccess {
                            // checkedAt is taken when the forecast arrives and passed to
                            // weatherBody with the city and forecast.
                            val checkedAt = System.currentTimeMillis()
                            // Cached under this owner's cacheKey, the same key removed whenever a
                            // new city is chosen.
                            p.edit().putString(TripReminderStore.cacheKey(owner), it.json())
                                .apply()
                            status.value = if (en) "Forecast ready." else "Previsão pronta."
                            // If the speaker is not ready, the forecast is still cached and the
                            // status still reads ready, but nothing is spoken.
                            if (ready.value) {
                                speaker.speak(owner, { valid() }) {
                                    TripReminderRules.weatherBody(
                                        selected, it,
                                        checkedAt, en,
                                    )
                                }
                            }
                        }.onFailure {
                            status.value = if (en) "Forecast unavailable. No data was invented."
                            else "Previsão indisponível. Nenhum dado foi inventado."
                        }
                        busy.value = false
                    }
                }
                }
            }, enabled = allowed && !busy.value && city.value != null) {
                Text(if (en) "Preview weather" else "Ouvir clima")
            }
            Text(
                if (en) "Forecast: MET Norway · rounded values." else "Previsão: MET Norway · valores arredondados.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // status is shared by preview, search, forecast and weather-off actions; the last write
        // wins and a blank value hides it.
        if (status.value.isNotBlank()) Text(status.value, style = MaterialTheme.typography.bodySmall)
        LearnMoreBox("avisos da viagem", "trip notices") {
            Text(
                if (en) "Notices are spoken only while this screen is active." else "Os avisos são falados somente com esta tela ativa.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // Dismissing or Close only hides the dialog; Continue writes weather true only if valid()
    // holds and closes the dialog either way.
    if (consent.value) AlertDialog({ consent.value = false }, {
        TextButton({
            if (valid()) {
                weather.value = true
                p.edit().putBoolean(TripReminderStore.weatherKey(owner), true).apply()
            }
            consent.value = false
        }) { Text(if (en) "Continue" else "Continuar") }
    }, dismissButton = { TextButton({ consent.value = false }) { Text(if (en) "Close" else "Fechar") } },
        title = { Text(if (en) "City weather" else "Clima da cidade") },
        text = { Text(if (en) "Only the entered city is used. Android locates the city and MET Norway provides the forecast. These providers receive your connection IP and the requested city or approximate area. Your current position and routes are not sent." else "A busca usa somente a cidade informada. O Android localiza a cidade e o MET Norway fornece a previsão. Esses provedores recebem o IP da conexão e a cidade ou região aproximada consultada. Sua posição atual e seus trajetos não são enviados.") })
}
