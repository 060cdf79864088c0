/*
 * Shows a per-owner panel summarizing local offer learning, built from a decision history and a
 * format portfolio. observeOfferLearningR345 watches the owner's preference keys and, through the
 * host's DisposableEffect, bumps a revision counter. Each bump makes the host re-read both stores,
 * check that the owner did not change meanwhile, and build an OfferLearningViewR345 for
 * OfferLearningPanelR345. If reading fails, a fallback view marked historyPartial is used.
 * LearningNumberR345 renders each counter row, and a missing value reads as "not recorded" rather
 * than zero.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONArray

/** Observa o histórico de decisões e os exemplos de formato do próprio owner. */
internal fun observeOfferLearningR345(
    prefs: SharedPreferences,
    owner: String,
    onChanged: () -> Unit
): () -> Unit {
    // A null formatKey leaves only the decision-history key watched.
    val formatKey = OfferFormatLearningStoreR345.storageKey(owner)
    val watched = buildSet {
        add(DriverHistoryStore.key("offer_decisions", owner))
        if (formatKey != null) {
            add(formatKey)
            // The unconfirmed variant of the format key is watched too, so changes there also
            // refresh the panel.
            add("${formatKey}_unconfirmed")
        }
    }
    // Android reports a null key when preferences are cleared, so a clear also triggers a refresh.
    // Keys outside the set are ignored.
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
        if (changed == null || changed in watched) onChanged()
    }
    prefs.registerOnSharedPreferenceChangeListener(listener)
    // SharedPreferences holds listeners weakly, so the returned closure keeps the listener
    // reachable until the caller unregisters it.
    return { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
}

/** Lê dois armazenamentos locais e preserva ambos se um componente falhar. */
@Composable
fun OfferLearningHostR345(
    prefs: SharedPreferences,
    owner: String?,
    requested: Boolean,
    connected: Boolean
) {
    val en = LocalAppLanguage.current == "en"
    // A missing owner, or one that no longer matches the current owner, gets only the sign-in
    // message and no data is read.
    if (owner == null || !DriverHistoryStore.ownerUnchanged(owner)) {
        Text(if (en) "Sign in to view your local learning portfolio." else "Entre na sua conta para consultar o portfólio local.")
        return
    }
    // Keying on owner discards all remembered state when the owner switches, so one owner's
    // revision or sources never carry over.
    key(owner) {
        // Revision exists only to invalidate the remember block below. Its value is never
        // displayed.
        var revision by remember(owner) { mutableIntStateOf(0) }
        DisposableEffect(prefs, owner) {
            // Each watched change increments revision, and the removal closure runs when prefs or
            // owner change or the host leaves composition.
            val remove = observeOfferLearningR345(prefs, owner) { revision++ }
            onDispose(remove)
        }
        // Returns null when the owner changed or any step throws. Otherwise it returns decision
        // summary, format summary and a partial flag.
        val sources = remember(prefs, owner, revision) {
            if (!DriverHistoryStore.ownerUnchanged(owner)) return@remember null
            // Malformed history JSON, a failing summary and the owner check below all end up as
            // null through getOrNull.
            runCatching {
                val decisions = JSONArray(DriverHistoryStore.read(prefs, "offer_decisions", owner))
                // all() is true for an empty array and stops at the first entry that is not an
                // object or that DecisionHistoryStore.entry rejects. For example, with three
                // entries where the second is rejected, validDecisions is false, decision is null
                // and partial is true.
                val validDecisions = (0 until decisions.length()).all { index ->
                    decisions.optJSONObject(index)?.let(DecisionHistoryStore::entry) != null
                }
                val decision = if (validDecisions) {
                    OfferValidatedLearningR335.summary(decisions)
                } else null
                val format = OfferFormatLearningStoreR345.summary(prefs, owner)
                // Re-checking after both reads throws if the owner switched mid-read, so data read
                // across a switch is discarded as null.
                check(DriverHistoryStore.ownerUnchanged(owner))
                // The third value marks the decision history as partial when any entry was
                // invalid.
                Triple(decision, format, !validDecisions)
            }.getOrNull()
        }
        // With no sources, the fallback sets only requested, connected and historyPartial, so the
        // panel shows the incomplete-records note.
        val view = sources
            ?.let { (decision, format, partial) ->
                OfferLearningPresentationR345.build(
                    requested,
                    connected,
                    decision,
                    format,
                    partial
                )
            }
            ?: OfferLearningViewR345(
                requested = requested,
                connected = connected,
                historyPartial = true
            )
        // A last owner check keeps a stale owner's view from rendering.
        if (DriverHistoryStore.ownerUnchanged(owner)) OfferLearningPanelR345(view, en)
    }
}

/**
 * Renders the view as a heading, a reader-status card, counter rows, a per-provider format
 * portfolio, and notes on availability and partial records. All text is chosen by the en flag.
 */
@Composable
fun OfferLearningPanelR345(view: OfferLearningViewR345, en: Boolean = false) {
    fun text(pt: String, enText: String) = if (en) enText else pt
    // A null amount prints "Not recorded" instead of zero.
    fun amountText(value: Int?) = value?.toString() ?: text("Não informado", "Not recorded")
    Column(
        Modifier.fillMaxWidth().testTag("learning-r345"),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(text("Aprendizado automático", "Automatic learning"), fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall)
        Text(text("Cada novo cartão é analisado no celular.",
            "Each new offer card is analyzed on this phone."), style = MaterialTheme.typography.bodySmall)

        RefinedCard {
            Text(when {
                // Both flags true reads as active. requested without connected reads as waiting
                // for the reader connection. Any state where requested is false reads as waiting
                // for offer reading.
                view.requested && view.connected -> text("Ativo durante a leitura", "Active while reading")
                view.requested -> text("Aguardando conexão do leitor", "Waiting for the reader connection")
                else -> text("Aguardando leitura de ofertas", "Waiting for offer reading")
            }, fontWeight = FontWeight.SemiBold)
            Text(text("Exemplos novos e conferidos ampliam o portfólio.",
                "New verified examples expand the portfolio."), style = MaterialTheme.typography.bodySmall)
        }

        RefinedCard {
            LearningNumberR345(text("Cartões únicos analisados", "Unique offer cards analyzed"), view.cards,
                text("Cartões distintos nos registros locais disponíveis. Releituras do mesmo conteúdo não viram outro exemplo. Não é um total vitalício.",
                    "Distinct cards in the available local records. Re-reading the same content does not create another example. This is not a lifetime total."), en, "cards")
            LearningNumberR345(text("Exemplos de leitura validados", "Validated reading examples"), view.readExamples,
                text("Soma das amostras guardadas nos formatos. Cada formato guarda até três conteúdos distintos, conferidos pela leitura de texto da mesma oferta. Não representa todas as leituras nem aprovação de pagamento.",
                    "Sum of retained format samples. Each format retains up to three distinct contents corroborated by text from the same offer. This is not the number of all reads or a payment approval."), en, "read-examples")
            LearningNumberR345(text("Exemplos de eventos confirmados", "Confirmed event examples"), view.events,
                text("Eventos confirmados nos exemplos locais disponíveis. Aceite, recusa, expiração e cancelamento não significam dinheiro recebido.",
                    "Confirmed events in the available local examples. Acceptance, refusal, expiry and cancellation do not mean received income."), en, "events")
        }

        RefinedCard {
            Text(text("Portfólio de formatos", "Format portfolio"), fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium)
            // With no provider rows, two placeholder rows with null counts are shown, so each
            // platform still appears as "not recorded".
            val rows = view.providers.ifEmpty {
                listOf(
                    OfferLearningProviderR345("com.ubercab.driver", null, null),
                    OfferLearningProviderR345("com.app99.driver", null, null)
                )
            }
            // Every provider other than the Uber package is labelled "99", and the provider id
            // keeps each row's test tag distinct.
            rows.forEach { row ->
                LearningNumberR345(
                    if (row.provider == "com.ubercab.driver") "Uber" else "99",
                    row.active,
                    text("Formatos ativos desta plataforma: precisam de três conteúdos distintos e conferidos. Os valores de preço, km e tempo sempre vêm do cartão atual. Um formato não serve à outra plataforma.",
                        "Active formats for this provider require three distinct verified contents. Fare, distance and time always come from the current card. A profile is never shared between providers."),
                    en,
                    "formats-${row.provider}"
                )
                // A null pending count is treated as 0, so the validation line appears only for a
                // positive count.
                if ((row.pending ?: 0) > 0) {
                    Text(text("${amountText(row.pending)} formato(s) em validação",
                        "${amountText(row.pending)} format(s) awaiting validation"), style = MaterialTheme.typography.bodySmall)
                }
            }
            Text(text("Um formato conhecido é reutilizado; reler o mesmo cartão não cria outro exemplo.",
                "Known formats are reused; re-reading the same card does not create another example."),
                style = MaterialTheme.typography.bodySmall)
        }

        // Shown when the portfolio could not be read.
        if (!view.portfolioAvailable) {
            Text(
                text("Não foi possível consultar o portfólio. Os registros foram preservados.",
                    "The portfolio could not be read. Existing records were preserved."),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Shown when the history was partial or sources fell back.
        if (view.historyPartial) {
            Text(
                text("Há registros incompletos; os contadores afetados não foram preenchidos com zero.",
                    "Some records are incomplete; affected counters have not been filled with zero."),
                style = MaterialTheme.typography.bodySmall
            )
        }
        Text(text("O portfólio cresce quando o OCR e o texto do aplicativo permitem conferir a mesma oferta. Um formato ilegível ou sem prova permanece inativo.",
            "The portfolio grows when OCR and the app text can corroborate the same offer. An unreadable or unproven format stays inactive."),
            style = MaterialTheme.typography.bodySmall)
        Text(text("Imagem única · sem envio a IA externa · desfechos incertos não ensinam aceite ou recusa.",
            "One image · no external AI upload · uncertain outcomes do not teach acceptance or refusal."),
            style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Lays out one labelled counter: the title takes the remaining width, followed by the value and a
 * help button. A null value passes a null number and the localized "not recorded" text to both.
 */
@Composable
private fun LearningNumberR345(title: String, value: Int?, help: String, en: Boolean, id: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // The test tag is built from id, so each counter is addressable as learning-value-<id>.
        SignedValueR344(
            value?.toDouble(),
            value?.toString() ?: if (en) "Not recorded" else "Não informado",
            Modifier.testTag("learning-value-$id")
        )
        MetricHelpButtonR344(
            title,
            value?.toString() ?: if (en) "Not recorded" else "Não informado",
            help,
            en,
            "learning-$id",
            value?.toDouble()
        )
    }
}
