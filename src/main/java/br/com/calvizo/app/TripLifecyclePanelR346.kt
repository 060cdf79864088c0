/*
 * Shows a signed-in driver the latest recorded stage of a trip and a link to the Wallet,
 * rebuilding the view whenever the stored trip data changes. TripLifecycleHostR346 checks the
 * owner session, subscribes to preference changes through observeTripLifecycleR346, and reads a
 * snapshot from TripLifecycleStoreR346. Each change notification bumps a revision counter, and
 * that counter invalidates the remembered snapshot. TripLifecyclePanelR346 then picks the newest
 * row and derives the stage label and step checkmarks from it. A shortcut bar scrolls to the
 * evidence card or opens the Wallet.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Returns an unsubscribe function, which the caller must invoke to detach the listener;
 * TripLifecycleHostR346 does this in onDispose.
 */
internal fun observeTripLifecycleR346(
    prefs: SharedPreferences,
    owner: String,
    onChanged: () -> Unit
): () -> Unit {
    val key = TripLifecycleStoreR346.storageKey(owner)
    // Either key may be null and is then dropped, so the listener only fires for the owner's keys
    // that exist.
    val keys = listOfNotNull(key, TripLifecycleStoreR346.uncertaintyKey(owner)).toSet()
    // Android passes a null key when the preferences are cleared, so that case also counts as a
    // change.
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, name ->
        if (name == null || name in keys) onChanged()
    }
    prefs.registerOnSharedPreferenceChangeListener(listener)
    return { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
}

@Composable
fun TripLifecycleHostR346(
    prefs: SharedPreferences,
    owner: String?,
    onOpenWallet: () -> Unit,
    accessRevision: Int = 0
) {
    val en = LocalAppLanguage.current
    if (owner.isNullOrBlank()) {
        Text(if (en == "en") "Sign in to view your recorded trip stages." else "Entre na sua conta para consultar as etapas registradas.")
        return
    }
    // key(owner) discards all remembered state when the owner changes, so one account's revision
    // or snapshot is never reused for another.
    key(owner) {
        var revision by remember(prefs, owner) { mutableIntStateOf(0) }
        // The guard is built once per owner and reports whether that owner is still unchanged and
        // access is not blocked.
        val ownerSession = remember(owner) {
            EffectiveAccessRuntime.currentSessionOwnerGuard(owner) {
                DriverHistoryStore.ownerUnchanged(owner) &&
                    !EffectiveAccessRuntime.current().blocked
            }
        }
        // A failing session check counts as not authorized.
        fun ownerIsActive(): Boolean =
            try {
                ownerSession()
            } catch (_: Throwable) {
                false
            }
        // Keyed on prefs and owner, so the listener is re-registered only when one of them
        // changes, and it is removed when the host leaves composition.
        DisposableEffect(prefs, owner) {
            val remove = observeTripLifecycleR346(prefs, owner) { revision++ }
            onDispose { remove() }
        }
        // revision and accessRevision are keys, so a preference change or an access change from
        // outside forces a fresh read.
        val snapshot = remember(prefs, owner, revision, accessRevision) {
            // If the session is inactive, no data is read at all.
            if (!ownerIsActive()) {
                null
            } else {
                try {
                    val value = TripLifecycleStoreR346.summary(prefs, owner)
                    // The session is checked again after the read, so data read while the owner
                    // changed is discarded; the failed check throws and becomes null.
                    check(ownerIsActive())
                    value
                } catch (_: Throwable) {
                    null
                }
            }
        }
        if (ownerIsActive()) {
            // A null snapshot becomes an unavailable empty snapshot, so read failures show "Stages
            // unavailable" rather than an assumed stage.
            TripLifecyclePanelR346(
                snapshot = snapshot ?: TripLifecycleR346.Snapshot(emptyList(), false),
                onOpenWallet = { if (ownerIsActive()) onOpenWallet() },
                en = en == "en"
            )
        } else {
            Text(if (en == "en") "Your session changed. Reopen this screen from your account." else "Sua sessão mudou. Reabra esta tela pela sua conta.")
        }
    }
}

@Composable
fun TripLifecyclePanelR346(
    snapshot: TripLifecycleR346.Snapshot,
    onOpenWallet: () -> Unit,
    en: Boolean = false
) {
    fun t(isEnglish: Boolean, pt: String, eng: String) = if (isEnglish) eng else pt
    // Each row is ranked by its most advanced timestamp: endedAt, else startedAt, else acceptedAt.
    // For example, a row that ended at 500 loses to a row that started at 700 with no end, so the
    // second row is picked. Rows are ignored entirely when the snapshot is unavailable.
    val latest = if (snapshot.available) snapshot.rows.maxByOrNull { it.endedAt ?: it.startedAt ?: it.acceptedAt } else null
    val state = latest?.state
    val evidenceAnchor = remember { BringIntoViewRequester() }
    val shortcutScope = rememberCoroutineScope()
    // The branches are checked in order, so unavailability wins over any row. A state that is none
    // of accepted, in trip or completed falls through to the cancellation label.
    val stageLabel = when {
        !snapshot.available -> t(en, "Etapas indisponíveis", "Stages unavailable")
        state == null -> t(en, "Aguardando confirmação", "Waiting for confirmation")
        state == TripLifecycleR346.State.ACCEPTED -> t(en, "Aceite confirmado", "Acceptance confirmed")
        state == TripLifecycleR346.State.IN_TRIP -> t(en, "Em viagem · início confirmado", "In trip · start confirmed")
        state == TripLifecycleR346.State.COMPLETED -> t(en, "Concluída · recebido a conferir", "Completed · receipt to review")
        else -> t(en, "Cancelamento confirmado", "Cancellation confirmed")
    }

    Column(
        Modifier
            .fillMaxWidth()
            .testTag("trip-lifecycle-r346"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(t(en, "Viagem", "Trip"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(t(en, "Etapas confirmadas no app de origem.", "Stages confirmed in the original app."), style = MaterialTheme.typography.bodyMedium)

        RefinedCard {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(t(en, "Última etapa confirmada", "Last confirmed stage"), Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                // Known provider package names map to short app names. A missing row shows both
                // names, and any other package shows a generic label.
                Text(when (latest?.provider) { "com.ubercab.driver" -> "Uber"; "com.app99.driver" -> "99"; null -> "Uber / 99"; else -> t(en, "App de origem", "Original app") }, style = MaterialTheme.typography.labelMedium)
            }
            Text(
                stageLabel,
                modifier = Modifier.testTag("trip-stage-r346"), color = if (state == TripLifecycleR346.State.CANCELLED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            if (!snapshot.available) Text(t(en, "Não foi possível conferir os registros locais. Nenhuma etapa foi presumida.", "Local records could not be verified. No stage has been assumed."), style = MaterialTheme.typography.bodySmall)
            else if (latest == null) Text(t(en, "Sem prova explícita, a etapa não muda.", "Without explicit evidence, the stage does not change."), style = MaterialTheme.typography.bodySmall)
            else {
                // This is the same timestamp chain used to choose latest, so the time shown
                // matches the ranking.
                val time = latest.endedAt ?: latest.startedAt ?: latest.acceptedAt
                // If formatting throws, the result is null and the time line is simply omitted.
                val formatted = runCatching {
                    Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
                }.getOrNull()
                if (formatted != null) Text(formatted, style = MaterialTheme.typography.labelMedium)
                Text(t(en, "Último registro confirmado; não indica que a viagem esteja ativa agora.", "Latest confirmed record; it does not mean the trip is active now."), style = MaterialTheme.typography.bodySmall)
            }
        }

        // The Box carries the scroll anchor that the evidence shortcut targets.
        Box(Modifier.fillMaxWidth().bringIntoViewRequester(evidenceAnchor)) {
            RefinedCard {
                // Step 1 is marked whenever any row exists. Step 2 needs a start timestamp, and
                // step 3 needs the completed state. A cancelled row with a start therefore marks
                // steps 1 and 2 but not 3.
                TripStageRowR346(1, t(en, "Aceite confirmado", "Acceptance confirmed"), t(en, "Confirmação explícita do aceite.", "Explicit confirmation of acceptance."), latest != null, "accepted", en)
                TripStageRowR346(2, t(en, "Em viagem", "In trip"), t(en, "Início explícito da mesma viagem.", "Explicit start of the same trip."), latest?.startedAt != null, "started", en)
                TripStageRowR346(3, t(en, "Concluída · recebido a conferir", "Completed · receipt to review"), t(en, "Conclusão explícita da mesma viagem.", "Explicit completion of the same trip."), state == TripLifecycleR346.State.COMPLETED, "completed", en)
                HorizontalDivider()
                Text(t(en, "Mover o mapa, trocar de app ou o cartão sumir não confirma uma etapa. Avisos de início e fim exigem essa confirmação.", "Moving the map, changing apps or a disappearing card does not confirm a stage. Start and finish announcements require that confirmation."), style = MaterialTheme.typography.bodySmall)
            }
        }

        RefinedCard {
            Text(t(en, "Recebimento", "Receipt"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(t(en, "Recebimento a conferir", "Receipt to review"), style = MaterialTheme.typography.titleMedium)
            Text(t(en, "Confirme o valor real na Carteira. Concluir a viagem não registra receita. Valores já confirmados permanecem na Carteira.", "Confirm the actual amount in Wallet. Completing a trip does not record income. Previously confirmed amounts remain in Wallet."), style = MaterialTheme.typography.bodyMedium)
            // The button uses the callback as given; in the host, that callback already re-checks
            // the session.
            Button(onClick = onOpenWallet, Modifier.fillMaxWidth().testTag("trip-wallet-r346")) { walletButtonLabel(en) }
        }
        // The evidence action receives latest != null, tying it to there being a record.
        // bringIntoView is a suspend call, so it runs in the remembered coroutine scope.
        PageShortcutR361(
            listOf(
                PageShortcutActionR361(
                    "evidence",
                    t(en, "Evidências", "Evidence"),
                    Icons.Outlined.FactCheck,
                    latest != null,
                    onClick = { shortcutScope.launch { evidenceAnchor.bringIntoView() } }
                ),
                PageShortcutActionR361("wallet", t(en, "Carteira", "Wallet"), Icons.Outlined.AccountBalanceWallet, onClick = onOpenWallet)
            ),
            label = t(en, "Ações das etapas", "Trip-stage actions"),
            scopeKey = "trip-stages:${LocalMenuOwner.current}"
        )
    }
}

/**
 * Draws one numbered step. The circle uses the primary container color when confirmed, and the
 * proof line with its trip-proof-id test tag appears only then.
 */
@Composable
private fun TripStageRowR346(number: Int, title: String, description: String, confirmed: Boolean, id: String, en: Boolean) {
    // The id goes into the test tag, so "accepted", "started" and "completed" become
    // trip-step-accepted and so on.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp).testTag("trip-step-$id"), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Surface(shape = CircleShape, color = if (confirmed) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
            Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) { Text(number.toString(), fontWeight = FontWeight.Bold) }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Text(description, style = MaterialTheme.typography.bodySmall)
            if (confirmed) Text(if (en) "Confirmed in this record" else "Confirmado neste registro", Modifier.testTag("trip-proof-$id"), style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Gives the Wallet button its label in the chosen language.
 */
@Composable
private fun walletButtonLabel(en: Boolean) = Text(if (en) "Open Wallet" else "Abrir Carteira")
