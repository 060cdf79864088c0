/*
 * Shows the signed-in driver's locally recorded offer zones, gates every read and write behind a
 * session check, and runs the consent and location-permission flow that starts background
 * tracking. ZonesPanelR346 builds a View from ZonesStoreR346.snapshot and rebuilds it when this
 * owner's preference keys change, on a 15-second tick while resumed, on lifecycle changes, on a
 * new filter selection, or on a new tracked position. It hands that View to ZonesOverviewR360.
 * ZonesOverviewR346 draws a View with a volume/value toggle and a caller-supplied map slot.
 * ZonesMapR346 wraps ZonesMapViewR346 and drives it from the host lifecycle.
 */
package br.com.calvizo.app

import android.Manifest
import android.app.Activity
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import java.util.Locale

@Composable
fun ZonesPanelR346(
    prefs: SharedPreferences,
    owner: String?,
    onOpenLocation: () -> Unit,
    allowed: () -> Boolean,
    accessRevision: Int = 0
) {
    // Picks the English or Portuguese text
    fun localized(en: Boolean, pt: String, english: String): String = if (en) english else pt

    // True only when the app language is exactly "en". Any other value selects the Portuguese
    // text.
    val en = LocalAppLanguage.current == "en"
    // The session guard is created once per owner inside remember, so it reads the allowed lambda
    // through this updated state and still calls the latest lambda after recompositions.
    val liveAllowed by rememberUpdatedState(allowed)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val context = LocalContext.current
    val activity = context as? Activity
    // The initial value comes from the current lifecycle state, so the first composition does not
    // wait for a lifecycle event.
    val resumed = remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // On every event the observer recomputes the flag from currentState instead of mapping event
    // types, so ON_PAUSE clears it and ON_RESUME sets it. The flag feeds isSessionValid and the
    // prune loop.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            resumed.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // With no owner, only a sign-in prompt is shown and the function returns before any store
    // access. None of the state below is created.
    if (owner == null) {
        Text(localized(en, "Entre na sua conta para consultar as zonas locais.", "Sign in to view local zones."))
        return
    }
    // Keying on owner discards every remembered value below when the account changes. Revision,
    // selection, message, dialog and checkbox state therefore never carry over from one account to
    // another.
    key(owner) {
        // Rebuilt only when prefs or owner change. Calling it goes through liveAllowed, so later
        // changes to the allowed lambda are still seen.
        val session = remember(prefs, owner) {
            EffectiveAccessRuntime.currentSessionOwnerGuard(owner) { liveAllowed() }
        }
        // All four checks must pass: the screen is resumed, DriverHistoryStore reports the owner
        // unchanged, access is not blocked, and the guard returns true. An exception from the
        // guard counts as false. Because it reads resumed.value, a composition that calls it
        // recomposes on pause or resume. It is also passed as a lambda into each store call so the
        // store can check again.
        fun isSessionValid(): Boolean = resumed.value &&
            DriverHistoryStore.ownerUnchanged(owner) &&
            !EffectiveAccessRuntime.current().blocked &&
            runCatching { session() }.getOrDefault(false)
        // A counter whose only job is to be a key of the view remember below. The preference
        // listener bumps it, and so do clearing and confirming consent.
        var revision by remember { mutableIntStateOf(0) }
        // The reference time for snapshot and the "min ago" values. The resumed loop refreshes it
        // every 15 seconds.
        var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
        var confirm by remember { mutableStateOf(false) }
        var message by remember { mutableStateOf<String?>(null) }
        var selection by remember { mutableStateOf(ZonesSelectionR360()) }
        // Backs the dialog checkbox. It starts from stored tracking consent and is reloaded from
        // storage each time the dialog is opened through onReviewConsent.
        var background by remember { mutableStateOf(ZonesStoreR346.trackingConsent(prefs, owner)) }
        // The latest position published by the tracking service. It may belong to another owner,
        // which the view step below filters out.
        val tracking by ZonesTrackingServiceR360.positions.collectAsState()
        // The callback ignores the granted map and checks the real permission state instead.
        // Coarse alone is enough, which covers users who grant only approximate location.
        val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            val preciseOrCoarse = isSessionValid() && (
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                )
            if (preciseOrCoarse) {
                // Checked once more right before the foreground service starts, so a session that
                // became invalid cannot start it.
                if (!isSessionValid()) return@rememberLauncherForActivityResult
                // When the context is not an Activity, nothing starts and the message stays
                // unchanged.
                activity?.let {
                    val started = ZonesTrackingServiceR360.startFromVisible(it, owner)
                    message = localized(
                        en,
                        if (started) "Posição a cada 5 min · aviso ao entrar em zona com 5 pedidos/hora."
                        else "Acompanhamento não iniciado. Confira localização e leitor ativo.",
                        if (started) "Position every 5 min · alert on entering a zone with 5 orders/hour."
                        else "Tracking did not start. Check location and the active reader."
                    )
                }
            } else {
                // On denial, tracking consent is turned off only while the session is still valid.
                // The message is set either way, and the stored zone records are left untouched.
                if (isSessionValid()) {
                    ZonesStoreR346.setTrackingConsent(prefs, owner, false, { isSessionValid() })
                }
                // This message is shown even when the session check failed.
                message = localized(
                    en,
                    "Localização não autorizada. Os registros existentes foram mantidos.",
                    "Location was not authorized. Existing records were preserved."
                )
            }
        }
        // These are the six preference keys that affect this owner's snapshot. The "_unconfirmed"
        // key is derived from the main zone key.
        DisposableEffect(prefs, owner) {
            val keys = setOf(
                ZonesStoreR346.key(owner),
                ZonesStoreR346.consentKey(owner),
                "${ZonesStoreR346.key(owner)}_unconfirmed",
                ZonesStoreR346.epochKey(owner),
                ZonesStoreR346.versionKey(owner),
                ZonesStoreR346.trackingKey(owner)
            )
            // Android passes a null key when the preferences are cleared. That case also bumps
            // revision, so the snapshot is rebuilt after a wipe.
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (key == null || key in keys) revision += 1
            }
            // SharedPreferences keeps listeners only weakly. The onDispose lambda captures this
            // listener, which keeps it alive until it is unregistered.
            prefs.registerOnSharedPreferenceChangeListener(listener)
            onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
        }
        // The coroutine restarts whenever owner or resumed changes. When not resumed, the loop
        // body never runs, so there is no pruning or clock tick in the background. A pause cancels
        // the pending delay.
        LaunchedEffect(owner, resumed.value) {
            while (resumed.value) {
                if (isSessionValid())
                    // Pruning runs only with a valid session and gets the guard so the store can
                    // abort partway through.
                    ZonesStoreR346.prune(prefs, owner, { isSessionValid() })
                now = System.currentTimeMillis()
                delay(15_000L)
            }
        }
        // A change to any key rebuilds the snapshot. Because now changes every 15 seconds, the
        // view is recomputed at least that often while resumed.
        val view = remember(
            revision, owner, now, resumed.value, accessRevision, selection.days, selection.provider, tracking
        ) {
            // Maps the provider filter to a package name. Any other provider value passes null to
            // snapshot.
            val packageName = when (selection.provider) {
                "uber" -> "com.ubercab.driver"
                "99" -> "com.app99.driver"
                else -> null
            }
            val snapshot = ZonesStoreR346.snapshot(
                prefs, owner, { isSessionValid() }, now, selection.days, packageName
            )
            // A local copy lets the compiler smart-cast the position, which a delegated state
            // property does not allow.
            val currentPosition = tracking
            // The current cell is attached only when the position belongs to this owner and the
            // session is valid. Otherwise deviceCell is null, so another account's position is
            // never drawn.
            snapshot.copy(
                deviceCell = if (currentPosition != null && currentPosition.owner == owner && isSessionValid())
                    currentPosition.cell
                else null
            )
        }
        // This check runs during composition. Because it reads resumed.value, pausing the screen
        // recomposes it into this fallback.
        if (!isSessionValid()) {
            Text(localized(en, "Consulta indisponível nesta sessão.", "Unavailable in this session."))
        } else {
            // Each callback handed to the overview checks the session again before acting, because
            // the session may have ended since the last composition.
            ZonesOverviewR360(
                view = view,
                en = en,
                selection = selection,
                onSelectionChange = { selection = it },
                onOpenLocation = {
                    if (isSessionValid()) onOpenLocation()
                },
                onClear = {
                    if (!isSessionValid()) return@ZonesOverviewR360
                    ZonesTrackingServiceR360.stop(context)
                    if (view.available) {
                        // The tracking service has already been stopped at this point. When the
                        // view is available, the clear result picks the message shown.
                        val cleared = ZonesStoreR346.clear(prefs, owner, { isSessionValid() })
                        message = if (cleared) {
                            localized(
                                en,
                                "Registros locais apagados; registro de zonas desligado.",
                                "Local records cleared; zone recording disabled."
                            )
                        } else {
                            localized(
                                en,
                                "Não foi possível confirmar a alteração.",
                                "Could not confirm the change."
                            )
                        }
                    } else {
                        // Unreadable records are still cleared, but the result is not reported.
                        // This is the path the unavailable notice points the user to.
                        ZonesStoreR346.clear(prefs, owner, { isSessionValid() })
                    }
                    revision += 1
                },
                onReviewConsent = {
                    background = ZonesStoreR346.trackingConsent(prefs, owner)
                    confirm = true
                },
                message = message
            )
            // confirm is set by onReviewConsent. On Authorize, the service is stopped and base
            // consent is saved. Tracking consent is saved only when that succeeded and the
            // checkbox is ticked. Afterwards revision is bumped and the dialog closes.
            if (confirm) {
                AlertDialog(
                    onDismissRequest = { confirm = false },
                    confirmButton = {
                        TextButton(onClick = {
                            if (!isSessionValid()) {
                                // If the session is invalid at click time, the dialog closes
                                // without touching storage or the service.
                                confirm = false
                                return@TextButton
                            }
                            ZonesTrackingServiceR360.stop(context)
                            val preferencesSaved = ZonesStoreR346.setConsent(prefs, owner, true, { isSessionValid() })
                            val trackingSaved = preferencesSaved && background &&
                                ZonesStoreR346.setTrackingConsent(prefs, owner, true, { isSessionValid() })
                            if (trackingSaved) {
                                // Reached only when both consents were saved. The permission check
                                // below decides whether to start the service now or ask the user
                                // first.
                                if (isSessionValid()) {
                                    val fine = ContextCompat.checkSelfPermission(
                                        context,
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                    ) == PackageManager.PERMISSION_GRANTED
                                    val coarse = ContextCompat.checkSelfPermission(
                                        context,
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                    ) == PackageManager.PERMISSION_GRANTED
                                    // Either permission is enough to start the service right away.
                                    if (coarse || fine) {
                                        if (isSessionValid()) {
                                            // Starting requires an Activity. The message reports
                                            // whether the service actually started.
                                            activity?.let {
                                                val started = ZonesTrackingServiceR360.startFromVisible(it, owner)
                                                message = localized(
                                                    en,
                                                    if (started) "Posição a cada 5 min · aviso ao entrar em zona com 5 pedidos/hora."
                                                    else "Acompanhamento não iniciado. Confira localização e leitor ativo.",
                                                    if (started) "Position every 5 min · alert on entering a zone with 5 orders/hour."
                                                    else "Tracking did not start. Check location and the active reader."
                                                )
                                            }
                                        }
                                    } else {
                                        // Requests both permissions together. The launcher
                                        // callback above then starts the service or withdraws
                                        // tracking consent.
                                        permissions.launch(
                                            arrayOf(
                                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                                Manifest.permission.ACCESS_FINE_LOCATION
                                            )
                                        )
                                    }
                                }
                            } else {
                                // Reached when the checkbox was unticked or a save failed. Whether
                                // base consent was saved decides between the "authorized" and the
                                // "could not authorize" text.
                                message = localized(
                                    en,
                                    if (preferencesSaved) "Autorizado. Abra o GPS e toque em Minha localização."
                                    else "Não foi possível autorizar.",
                                    if (preferencesSaved) "Authorized. Open GPS and tap My location."
                                    else "Could not authorize."
                                )
                            }
                            revision += 1
                            confirm = false
                        }) { confirmLabel(en) }
                    },
                    dismissButton = { TextButton(onClick = { confirm = false }) { dismissLabel(en) } },
                    title = { Text(localized(en, "Zonas e avisos locais", "Local zones and alerts")) },
                    text = {
                        Column(
                            Modifier
                                .heightIn(max = 380.dp)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Text(
                                localized(
                                    en,
                                    "Agrupar cartões únicos Uber/99 pela área aproximada da leitura e consultar Hoje, 7 ou 30 dias. Guarda somente células de cerca de 1 km, horários, contagens, valores ofertados e identificadores digitais, por até 30 dias. Não guarda trajetória, endereço, passageiro ou coordenadas exatas. Releituras da mesma ocorrência não aumentam a contagem. Limites locais: 16.384 ocorrências e 4.096 grupos horários; não substitui dados antigos para inventar espaço. Revogar apaga somente as zonas desta conta. O mapa usa OpenFreeMap; o provedor recebe IP e área exibida, não os cartões ou a identidade da conta.",
                                    "Group unique Uber/99 cards by their approximate reading area and view Today, 7 or 30 days. Retains only roughly 1 km cells, times, counts, offered values and digital identifiers for up to 30 days. No trajectory, address, passenger or exact coordinates. Repeated readings of the same occurrence do not increase the count. Local limits: 16,384 occurrences and 4,096 hourly groups; existing data is not evicted to invent capacity. Revoking clears only this account's zones. Maps use OpenFreeMap; the provider receives the IP and viewed area, not cards or account identity."
                                )
                            )
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Ticking only changes the local background flag. Nothing is
                                // stored until Authorize is pressed.
                                Checkbox(
                                    checked = background,
                                    onCheckedChange = { background = it }
                                )
                                // The weight lets the long label wrap instead of pushing the
                                // checkbox off the row.
                                Text(
                                    localized(
                                        en,
                                        "Acompanhar e avisar com Uber/99 aberto",
                                        "Track and alert while Uber/99 is open"
                                    ),
                                    modifier = Modifier.weight(1f)
                                )
                            }
                            // This text only describes behavior. The 5-minute interval and the
                            // alert rule belong to the tracking service.
                            Text(
                                localized(
                                    en,
                                    "Opcional: usar localização em serviço visível por notificação. A posição do mapa e os avisos são revistos a cada 5 minutos. O leitor aproveita posições recentes; cartão sem posição de até 60 segundos e precisão de até 100 m não ganha zona. Ao entrar em área com pelo menos 5 cartões únicos nos últimos 60 minutos, diz: ‘Você está entrando em uma zona de boas chamadas.’ Não repete na mesma entrada, não interrompe avisos de corrida e não garante ganhos. Você pode parar pela notificação; exige permissões de localização e leitor ativo. Não inicia sozinho após reinício do Android.",
                                    "Optional: use location in a notification-visible service. Map position and alerts are reviewed every 5 minutes. The reader reuses fresh positions; a card without a location up to 60 seconds old and accuracy within 100 m gets no zone. On entering an area with at least 5 unique cards in the last 60 minutes, it says: ‘You are entering an area with good ride demand.’ No repeated alert on the same entry, no interruption of ride guidance and no earnings guarantee. Stop through the notification; requires location permission and an active reader. Does not restart itself after Android reboots."
                                ),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                )
            }
        }
    }
}

/**
 * Draws a given View in one of three states: zones with a map, records unavailable, or a consent
 * prompt. The caller owns the metric flag and passes the map composable, which receives the zones,
 * the metric flag, a modifier and a load-result callback.
 */
@Composable
fun ZonesOverviewR346(
    view: ZonesStoreR346.View,
    en: Boolean,
    now: Long,
    metric: Boolean,
    onMetric: (Boolean) -> Unit,
    onOpenLocation: () -> Unit,
    onClear: () -> Unit,
    onReviewConsent: () -> Unit,
    message: String? = null,
    mapContent: @Composable (List<ZonesRulesR346.Zone>, Boolean, Modifier, (Boolean) -> Unit) -> Unit
) {
    // Picks the English or Portuguese text
    fun localized(en: Boolean, pt: String, english: String): String = if (en) english else pt

    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(localized(en, "Zonas observadas", "Observed zones"), style = MaterialTheme.typography.headlineSmall)
        Text(localized(en, "Ofertas lidas neste celular.", "Offers read on this phone."))
        // When consent is missing and records are unavailable, the second branch wins. The consent
        // card appears only when records are available but consent is missing.
        if (view.consent && view.available) {
            // In value mode, zones are sorted by offeredPerKm with the highest first. In volume
            // mode, the store's order is kept. view.zones itself is not reordered.
            val zones = if (metric) view.zones.sortedByDescending { it.offeredPerKm } else view.zones
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = !metric,
                    onClick = { onMetric(false) },
                    label = { Text(localized(en, "Volume", "Volume")) }
                )
                FilterChip(
                    selected = metric,
                    onClick = { onMetric(true) },
                    label = { Text(localized(en, "Ofertado R$/km", "Offered R$/km")) }
                )
            }
            // The error text survives recomposition. The map callback sets it on a failed load and
            // clears it once the map reports ready.
            val mapLoadFailed = remember { mutableStateOf<String?>(null) }
            mapContent(
                zones,
                metric,
                Modifier
                    .fillMaxWidth()
                    .height(270.dp)
            ) { ready ->
                mapLoadFailed.value = if (ready) null else
                    localized(
                        en,
                        "Mapa indisponível. Verifique a conexão.",
                        "Map unavailable. Check your connection."
                    )
            }
            mapLoadFailed.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Emptiness and the total both use view.zones. For example, zones with counts 3 and 2
            // give "5 observed offers".
            if (view.zones.isEmpty()) {
                Text(
                    localized(
                        en,
                        "Sem zonas para exibir. Abra o GPS e atualize sua localização antes de novas ofertas.",
                        "No zones to display. Open GPS and refresh your location before new offers."
                    )
                )
            } else {
                Text(
                    localized(
                        en,
                        "${view.zones.sumOf(ZonesRulesR346.Zone::count)} ofertas observadas · até 24 horas",
                        "${view.zones.sumOf(ZonesRulesR346.Zone::count)} observed offers · up to 24 hours"
                    )
                )
                // Lists at most five zones, numbered from 1, in the order just chosen. The age is
                // clamped at zero and divided by 60,000, so a zone last seen 150,000 ms ago shows
                // 2 min, and one stamped in the future shows 0.
                zones.take(5).forEachIndexed { index, zone ->
                    val minutes = (now - zone.latest).coerceAtLeast(0L) / 60_000
                    // The locale sets the decimal separator: 2.5 is formatted as "2,50" in
                    // Portuguese and "2.50" in English.
                    Text(
                        localized(
                            en,
                            "Zona ${index + 1} · ${zone.count} ofertas · R$ ${String.format(Locale("pt", "BR"), "%.2f", zone.offeredPerKm)}/km · há $minutes min",
                            "Zone ${index + 1} · ${zone.count} offers · R$ ${String.format(Locale.US, "%.2f", zone.offeredPerKm)}/km · $minutes min ago"
                        )
                    )
                }
            }
            DriveMaxOutlinedButton(onClick = onOpenLocation) {
                Text(
                    localized(
                        en,
                        "Abrir GPS para atualizar localização",
                        "Open GPS to refresh location"
                    )
                )
            }
            // onClear is the same action in this branch and the unavailable branch. The caller
            // decides what clearing does.
            TextButton(onClick = onClear) {
                Text(
                    localized(
                        en,
                        "Desativar e apagar zonas locais",
                        "Disable and clear local zones"
                    )
                )
            }
        } else if (!view.available) {
            // Shown whenever records cannot be read. Clearing stays available so the user can
            // still wipe the local data.
            Text(
                localized(
                    en,
                    "Registros indisponíveis; nenhum valor foi preenchido com zero. Confira a sessão ou desative para limpar os dados locais.",
                    "Records unavailable; missing values were not replaced with zero. Check your session or disable to clear local data."
                )
            )
            TextButton(onClick = onClear) {
                Text(
                    localized(
                        en,
                        "Desativar e apagar zonas locais",
                        "Disable and clear local zones"
                    )
                )
            }
        } else {
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            ) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        localized(
                            en,
                            "Sem zonas para exibir",
                            "No zones to display"
                        ),
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        localized(
                            en,
                            "Você decide antes de registrar",
                            "You decide before recording"
                        )
                    )
                    Text(
                        localized(
                            en,
                            "Nenhuma localização é coletada por esta tela. Autorize o uso abaixo e depois atualize a posição no GPS.",
                            "This screen collects no location. Authorize use below, then refresh the position in GPS."
                        )
                    )
                    // The button only reports the tap through onReviewConsent. The caller opens
                    // the dialog.
                    DriveMaxButton(onClick = onReviewConsent) {
                        reviewConsentLabel(en)
                    }
                }
            }
        }
        // The message from the last action is shown under whichever branch is active.
        message?.let { Text(it) }
        Text(
            localized(en, "O que este mapa representa", "What this map represents"),
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            localized(
                en,
                "Localização aproximada do aparelho quando a oferta foi lida — não o embarque nem o endereço do passageiro. Apenas ofertas observadas neste celular; não é a demanda da cidade nem dinheiro recebido e não garante ganhos.",
                "Approximate phone location when the offer was read — not the pickup or passenger address. Only offers observed on this phone; not city demand or received income, and no earnings guarantee."
            )
        )
        Text(
            localized(
                en,
                "Células aproximadas, até 24 horas. R$/km = soma dos valores ofertados ÷ soma dos quilômetros ofertados. As cores comparam apenas as zonas disponíveis. Sem localização de até 60 segundos e precisão de até 100 m, nenhuma amostra nova é registrada.",
                "Approximate cells, up to 24 hours. R$/km = sum of offered fares ÷ sum of offered kilometers. Colors compare only available zones. No new sample is recorded without a location up to 60 seconds old and accuracy within 100 m."
            ),
            style = MaterialTheme.typography.bodySmall
        )
        // Map attribution text, shown in every state.
        Text(
            "OpenFreeMap · © OpenMapTiles · © OpenStreetMap",
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Wraps ZonesMapViewR346 for Compose and follows the host lifecycle. The load callback is read
 * through updated state, so a view created once per context always calls the newest onLoaded.
 */
@Composable
private fun ZonesMapR346(
    zones: List<ZonesRulesR346.Zone>,
    byValue: Boolean,
    modifier: Modifier,
    onLoaded: (Boolean) -> Unit
) {
    val context = LocalContext.current
    val currentOnLoaded = rememberUpdatedState(onLoaded)
    // One map view per context. It is reused across recompositions and handed to AndroidView as
    // its only instance.
    val mapView = remember(context) {
        ZonesMapViewR346(context) { currentOnLoaded.value(it) }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Resume maps to resume, pause and stop both map to pause, and destroy maps to close.
    DisposableEffect(mapView, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> mapView.resume()
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> mapView.pause()
                Lifecycle.Event.ON_DESTROY -> mapView.close()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // Puts the view in the pause or resume state that matches the lifecycle as soon as the
        // effect starts.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.resume()
        else mapView.pause()
        // Leaving composition, or a change of view or lifecycle, removes the observer and closes
        // the map even without ON_DESTROY.
        onDispose {
            lifecycle.removeObserver(observer)
            mapView.close()
        }
    }
    // The factory returns the remembered view instead of building a new one. update pushes the
    // latest zones and mode on each recomposition that runs it.
    AndroidView(
        factory = { mapView },
        modifier = modifier,
        update = {
            it.update(zones, byValue)
        }
    )
}

/**
 * Label of the dialog button that saves consent.
 */
@Composable
private fun confirmLabel(en: Boolean) = Text(if (en) "Authorize" else "Autorizar")

/**
 * Label of the button that closes the dialog without saving.
 */
@Composable
private fun dismissLabel(en: Boolean) = Text(if (en) "Cancel" else "Cancelar")

/**
 * Label of the button that opens the consent dialog.
 */
@Composable
private fun reviewConsentLabel(en: Boolean) = Text(if (en) "Review authorization" else "Revisar autorização")
