/*
 * Builds a plain-text support report about the screen reader, overlay panel and OCR pipeline, and
 * lets the user share it. `snapshot` gathers preferences and runtime flags into a `State`, and
 * `format` renders that state as Portuguese or English text. The report is then joined with a
 * decision trace and a process report. `record` appends reader events to a history string kept in
 * the same preferences, and `format` decodes that history to list recent events and the last
 * failure. `rejection` turns parser review messages into the stage codes that `format` later shows
 * under the OCR stage.
 */
package br.com.calvizo.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ReaderDiagnostics {

    // Maps the parser's review messages to the stage codes shown in the report.
    fun rejection(parsed: OfferParseResult, empty: Boolean = false): String {
        // The `empty` flag wins over any parse result, so a blank capture always reports "empty"
        // even when the result is Ready.
        if (empty) return "empty"
        if (parsed is OfferParseResult.Ready) return "complete"
        // Any result that is not Ready must be a Review, or the cast throws. Reasons are compared
        // as exact strings, so a changed word in a parser message falls through to "unclassified".
        // The codes produced here are the keys that `format` translates for `ocrStage`.
        return when ((parsed as OfferParseResult.Review).reason) {
            "Trecho incompleto ou unidade ambígua; repetir leitura." -> "ambiguous_leg"
            "Quantidade de trechos ambígua; leitura não utilizada." -> "ambiguous_leg"
            "Valor da oferta ausente ou mais de um valor monetário identificado. Confira manualmente." -> "fare"
            "Distância e tempo incompatíveis; repetir captura sem inferir separador." -> "limits"
            "Ícone junto aos minutos; repetir captura sem alterar os números." -> "ambiguous_leg"
            "Nenhuma oferta ativa reconhecida." -> "no_action"
            "Trecho da 99 incompleto ou ambíguo; repetir leitura." -> "ambiguous_leg"
            "Distância e taxa exibida divergentes; repetir captura sem inferir valores." -> "fare_validation"
            "Preço sem centavos legíveis ou taxa independente compatível; repetir captura sem inferir separador." -> "fare_validation"
            "Glifo numérico ambíguo; repetir leitura sem acrescentar dígitos." -> "ambiguous_leg"
            "Preço com separação numérica ambígua; repetir leitura sem inferir valor." -> "fare_validation"
            "Não foi possível identificar de forma única os trechos de embarque e desembarque." -> "legs"
            "Distância ou tempo fora dos limites de validação. Corrija manualmente." -> "limits"
            else -> "unclassified"
        }
    }

    /**
     * Flat snapshot of reader, overlay and OCR status used only to render the report. The three
     * nullable `*Ms` timings mean "not recorded" when null. Later fields have defaults, so callers
     * can build a partial state.
     */
    data class State(
        val version: String,
        val api: Int,
        val requested: Boolean,
        val authorized: Boolean,
        val connected: Boolean,
        val overlayAllowed: Boolean,
        val overlayRunning: Boolean,
        val visible: Boolean,
        val mode: String?,
        val ocrConsent: Boolean,
        val result: String?,
        val requests: Long,
        val cacheHits: Long,
        val offers: Long,
        val nodes: Int,
        val characters: Int,
        val panelState: String? = null,
        val panelError: String? = null,
        val panelFailures: Int = 0,
        val windows: Int = 0,
        val ocrLines: Int = 0,
        val ocrCharacters: Int = 0,
        val ocrStage: String? = null,
        val ocrResolution: Int = 0,
        val generatedAt: Long = 0L,
        val device: String = "",
        val processingMs: Long = 0L,
        val contentWakes: Long = 0L,
        val supportHistory: String? = null,
        val captureMs: Long? = null,
        val confirmationMs: Long? = null,
        val panelMs: Long? = null
    )

    /**
     * The Portuguese `current` block is built first and then fully replaced when `language` is
     * "en". Any value other than "en" yields Portuguese. Labels in the other sections pick their
     * language through `tr`.
     */
    fun format(state: State, language: String = "pt"): String {
        fun yes(value: Boolean) = if (value) "sim" else "não"
        fun tr(pt: String, en: String) = if (language == "en") en else pt
        /**
         * Null and out-of-range timings share one label. For example, 250 prints "250 ms", while
         * 150000 or a negative value prints "Not recorded".
         */
        fun duration(value: Long?) = value?.takeIf { it in 0L..120_000L }?.let { "$it ms" }
            ?: tr("Não registrado", "Not recorded")
        /**
         * The labels are Portuguese; the English report passes them through `UiStrings.translate`.
         * Four success codes collapse to the same label.
         */
        val result = when (state.result) {
            "ready", "verified", "verified_independent_frames", "verified_reused_frame" -> "oferta completa reconhecida"
            "incomplete" -> "dados insuficientes para calcular"
            "stale" -> "imagem descartada após troca de janela ou prazo"
            "awaiting_fresh_frame" -> "aguardando segunda captura de confirmação"
            "processed" -> "imagem processada"
            "recognizer_recovering" -> "reiniciando reconhecimento local"
            "recognizer_error" -> "erro no reconhecimento local"
            "recognizer_stalled" -> "reconhecimento local sem resposta"
            "timeout" -> "prazo da leitura esgotado"
            null, "" -> "nenhum resultado registrado"
            else -> {
                val code = state.result.orEmpty()
                // `matches` needs the whole string to fit. For example, "capture_error_7" shows
                // code 7, while "capture_error_123" has three digits and becomes "resultado não
                // classificado".
                if (Regex("capture_error_[0-9]{1,2}").matches(code)) {
                    "captura recusada pelo Android · código ${code.substringAfterLast('_')}"
                } else "resultado não classificado"
            }
        }
        /**
         * Branch order matters, because only the first missing condition is reported. For example,
         * with reading requested and authorized but the reader disconnected, the disconnected
         * message appears even if overlay permission is also missing.
         */
        val readerState = when {
            !state.requested -> "Análise pausada"
            !state.authorized -> "Autorização de leitura indisponível"
            !state.connected -> "Autorizado no Android, mas leitor desconectado"
            !state.overlayAllowed -> "Sobreposição não autorizada"
            !state.overlayRunning -> "Leitor conectado; serviço do painel indisponível"
            !state.ocrConsent -> "Leitura de texto ativa; OCR não autorizado no app"
            else -> "Leitor conectado; análise solicitada"
        }
        val panelState = when (state.panelState) {
            "attached" -> "janela anexada ao Android"
            "not_shown" -> "janela anexada sem exibição confirmada"
            "render_error" -> "falha ao montar ou anexar o painel"
            "waiting_layout" -> "aguardando posicionamento pelo Android"
            "hidden_dismissed" -> "fechado pelo motorista para esta oferta"
            "hidden_dynamic" -> "oculto pelo modo dinâmico"
            "stopped" -> "serviço encerrado"
            else -> "estado de montagem não registrado"
        }
        /**
         * "other" and any unknown code render the same text, and "none", empty and null all mean
         * no error.
         */
        val panelError = when (state.panelError) {
            "permission" -> "permissão"
            "window_token" -> "autorização da janela"
            "display" -> "tela indisponível"
            "argument" -> "parâmetro visual inválido"
            "state" -> "estado da janela"
            "resource" -> "recurso visual indisponível"
            "other" -> "erro não classificado"
            "none", "", null -> "nenhum erro registrado"
            else -> "erro não classificado"
        }
        val ocrStage = when (state.ocrStage) {
            "complete" -> "campos completos"
            "fare" -> "valor ausente ou ambíguo"
            "fare_validation" -> "valor sem confirmação numérica suficiente"
            "legs" -> "trechos não identificados de forma única"
            "ambiguous_leg" -> "trecho ou unidade ilegível/ambíguo"
            "limits" -> "distância e tempo fora dos critérios de validação"
            "no_action" -> "oferta ativa não identificada"
            "empty" -> "imagem sem texto reconhecido"
            else -> "etapa não registrada"
        }
        /**
         * Counters are clamped so negatives print as 0, and OCR resolution is clamped to 0..2, so
         * a stored 5 prints as 2. The list is declared with `var` because the English branch
         * reassigns it.
         */
        var current = listOf(
            "DriveMax ${state.version} · Android API ${state.api}",
            readerState,
            "Modo: ${if (state.mode == "fixed") "fixo" else "dinâmico"} · painel visível: ${yes(state.visible)}",
            "Permissão Android: ${yes(state.authorized)} · OCR autorizado: ${yes(state.ocrConsent)}",
            "Sobreposição autorizada: ${yes(state.overlayAllowed)} · serviço do painel ativo: ${yes(state.overlayRunning)}",
            "Montagem do painel: $panelState · $panelError · falhas consecutivas: ${state.panelFailures.coerceAtLeast(0)}",
            "Último OCR: $result",
            "Etapa do OCR: $ocrStage · ${state.ocrLines.coerceAtLeast(0)} linhas / " +
                "${state.ocrCharacters.coerceAtLeast(0)} caracteres · resolução: ${state.ocrResolution.coerceIn(0, 2)}",
            "Capturas solicitadas: ${state.requests.coerceAtLeast(0)} · verificações reutilizadas: " +
                state.cacheHits.coerceAtLeast(0),
            "Ofertas confirmadas: ${state.offers.coerceAtLeast(0)}",
            "Última árvore: ${state.nodes.coerceAtLeast(0)} nós / ${state.characters.coerceAtLeast(0)} caracteres",
            "Janelas Uber/99 disponíveis na última inspeção: ${state.windows.coerceAtLeast(0)}",
            "Contadores são históricos; este resumo não prova leitura de uma oferta atual.",
            "Sem imagens, valores, endereços, dados de conta ou códigos de acesso."
        ).joinToString("\n")

        /**
         * A negative timestamp becomes 0, which prints "—" as the generation time. The same value
         * is the reference time for decoding history.
         */
        val generatedAt = state.generatedAt.coerceAtLeast(0)
        val events = ReaderSupportHistory.decode(state.supportHistory, generatedAt)
        /**
         * Characters outside the allowed set are removed before the value is cut to 80 characters.
         * For example, "Model X#1!" becomes "Model X1", and a device string that becomes blank
         * prints "—".
         */
        val device = Regex("[^A-Za-z0-9 ._()+-]").replace(state.device, "").take(80).ifBlank { "—" }
        val latest = events.lastOrNull()
        /**
         * The last failure can be older than the last event. The failure section uses this value,
         * while the next-action hint uses `latest`.
         */
        val latestFailure = events.lastOrNull { ReaderSupportHistory.isFailure(it.code) }
        val history = if (events.isEmpty()) {
            tr("Nenhum evento de suporte registrado nesta versão.", "No support event recorded in this version.")
        } else events.joinToString("\n") { event ->
            "${timestamp(event.at)} · ${event.provider} · ${event.code} · " +
                "${event.lines} ${tr("linhas", "lines")} / ${event.characters} ${tr("caracteres", "characters")} · " +
                "${tr("resolução", "resolution")} ${event.resolution} · ${event.processingMs} ms · " +
                "${event.windows} ${tr("janelas", "windows")}"
        }
        /**
         * This block repeats the Portuguese lines one for one, so any added or reordered line must
         * change in both. Booleans here print as true/false, not as translated yes/no.
         */
        if (language == "en") {
            current = listOf(
                "DriveMax ${state.version} · Android API ${state.api}",
                UiStrings.translate(readerState, "en"),
                "Mode: ${if (state.mode == "fixed") "fixed" else "dynamic"} · panel visible: ${state.visible}",
                "Android reading permission: ${state.authorized} · OCR consent: ${state.ocrConsent}",
                "Overlay permission: ${state.overlayAllowed} · overlay service running: ${state.overlayRunning}",
                "Panel: ${UiStrings.translate(panelState, "en")} · ${UiStrings.translate(panelError, "en")} · " +
                    "consecutive failures: ${state.panelFailures.coerceAtLeast(0)}",
                "Latest OCR: ${UiStrings.translate(result, "en")}",
                "OCR stage: ${UiStrings.translate(ocrStage, "en")} · ${state.ocrLines.coerceAtLeast(0)} lines / " +
                    "${state.ocrCharacters.coerceAtLeast(0)} characters · resolution: ${state.ocrResolution.coerceIn(0, 2)}",
                "Requested captures: ${state.requests.coerceAtLeast(0)} · reused verifications: " +
                    state.cacheHits.coerceAtLeast(0),
                "Confirmed offers: ${state.offers.coerceAtLeast(0)}",
                "Latest tree: ${state.nodes.coerceAtLeast(0)} nodes / ${state.characters.coerceAtLeast(0)} characters",
                "Uber/99 windows at latest inspection: ${state.windows.coerceAtLeast(0)}",
                "Counters are historical; they do not prove that a current offer was read.",
                "No images, amounts, addresses, account details or access codes."
            ).joinToString("\n")
        }
        /**
         * Section order is header, current state, timings, retained failure, next action, recent
         * events and sharing notes. Each element becomes one or more lines after the join.
         */
        val localReport = listOf(
            tr("SUPORTE DRIVEMAX · relatório local v2", "DRIVEMAX SUPPORT · local report v2"),
            "${tr("Gerado em", "Generated at")}: ${if (generatedAt > 0) timestamp(generatedAt) else "—"}",
            "${tr("Aparelho", "Device")}: $device",
            tr("ESTADO ATUAL (pode mudar após a oferta sair)", "CURRENT STATE (may change after the offer disappears)"),
            current,
            "${tr("Duração da última leitura", "Latest reading duration")}: ${state.processingMs.coerceIn(0L, 120_000L)} ms",
            "${tr("Solicitação até captura · última tentativa", "Request to capture · latest attempt")}: ${duration(state.captureMs)}",
            "${tr("Primeira extração até confirmação · última oferta", "First extraction to confirmation · latest offer")}: ${duration(state.confirmationMs)}",
            "${tr("Publicação até montagem visível · último painel", "Publication to visible layout · latest panel")}: ${duration(state.panelMs)}",
            tr("Etapas de tentativas diferentes; não some estes tempos. Não medem a chegada da oferta à Uber/99.", "Stages from different attempts; do not add these times. They do not measure arrival of an offer in Uber/99."),
            "${tr("Prioridades de janela renovadas", "Renewed window priorities")}: ${state.contentWakes.coerceAtLeast(0)}",
            tr("ÚLTIMA FALHA PRESERVADA", "LAST RETAINED FAILURE"),
            latestFailure?.let {
                "${timestamp(it.at)} · ${it.provider} · ${it.code}\n${ReaderSupportHistory.guidance(it.code, language == "en")}"
            } ?: tr("Ainda não registrada neste histórico.", "Not yet recorded in this history."),
            tr("PRÓXIMA AÇÃO", "NEXT ACTION"),
            when {
                // The next-action checks run in this order. Overlay service state and OCR consent
                // are not checked here, so those cases fall through to guidance for the latest
                // event code. That code is null when there is no history.
                !state.requested -> tr("Inicie a análise na Home quando desejar ler ofertas.", "Start analysis on Home when you want to read offers.")
                // Missing permission and a disconnected reader share one hint.
                !state.authorized || !state.connected -> tr("Confira Leitura de tela nas permissões do Android e reabra o DriveMax.", "Check screen-reading permission in Android and reopen DriveMax.")
                !state.overlayAllowed -> tr("Autorize a sobreposição nas permissões do Android.", "Allow overlay permission in Android settings.")
                else -> ReaderSupportHistory.guidance(latest?.code, language == "en")
            },
            tr("EVENTOS RECENTES (até 20, últimas 24 horas)", "RECENT EVENTS (up to 20, last 24 hours)"),
            history,
            tr(
                "No envio, descreva o que aconteceu, se era Uber ou 99 e a categoria da oferta. Não envie senha, código nem dados do passageiro.",
                "When sharing, describe what happened, whether it was Uber or 99, and the offer category. Do not send passwords, codes or passenger data."
            ),
            tr(
                "Somente metadados técnicos locais. Compartilhar abre o aplicativo escolhido; nenhum envio é automático.",
                "Local technical metadata only. Share opens your chosen app; nothing is sent automatically."
            )
        ).joinToString("\n")
        return localReport
    }

    /**
     * A new formatter is created on each call, with ROOT locale, the device's default time zone
     * and a numeric offset.
     */
    private fun timestamp(value: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).format(Date(value))

    /**
     * Appends one event to the persisted history.
     */
    fun record(
        preferences: SharedPreferences,
        source: String?,
        code: String,
        lines: Int = 0,
        characters: Int = 0,
        resolution: Int = 0,
        processingMs: Long = 0
    ) {
        // A source that `provider` cannot map returns early, so nothing is stored.
        val provider = ReaderSupportHistory.provider(source) ?: return
        val stored = preferences.getString("reader_support_events_v1", null)
        // The same `now` is both the event time and the reference time passed to `append`.
        // `append` may use that reference to drop old entries.
        val now = System.currentTimeMillis()
        val history = ReaderSupportHistory.append(
            stored,
            ReaderSupportHistory.Event(
                now,
                provider,
                code,
                lines,
                characters,
                resolution,
                processingMs,
                preferences.getInt("auto_reader_windows", 0)
            ),
            now
        )
        // Preferences are written only when the history string changed. `apply` writes
        // asynchronously, so a report taken at once may still show the old value.
        if (history != stored) preferences.edit().putString("reader_support_events_v1", history).apply()
    }

    fun snapshot(context: Context): String {
        val preferences = context.getSharedPreferences("drivemax", Context.MODE_PRIVATE)
        // Timing keys default to -1 so a missing entry becomes null ("Not recorded"), while a
        // stored 0 is kept. The window count here is the same preference that `record` copies into
        // each event.
        val state = State(
            version = "0.15.120-qa-r377",
            api = Build.VERSION.SDK_INT,
            requested = preferences.getBoolean("auto_read_enabled", false),
            authorized = ReaderAuthorization.isEnabled(context),
            connected = ReaderRuntime.bound,
            overlayAllowed = Settings.canDrawOverlays(context),
            overlayRunning = OverlayRuntime.running,
            visible = OverlayRuntime.windowVisible,
            mode = preferences.getString("overlay_mode", null),
            ocrConsent = preferences.getBoolean("auto_ocr_consent", false),
            result = preferences.getString("auto_ocr_result", null),
            requests = preferences.getLong("auto_ocr_requests", 0),
            cacheHits = preferences.getLong("auto_ocr_cache_hits", 0),
            offers = preferences.getLong("auto_read_count", 0),
            nodes = preferences.getInt("auto_reader_nodes", 0),
            characters = preferences.getInt("auto_reader_chars", 0),
            panelState = OverlayRuntime.renderState,
            panelError = OverlayRuntime.renderError,
            panelFailures = OverlayRuntime.renderFailures,
            windows = preferences.getInt("auto_reader_windows", 0),
            ocrLines = preferences.getInt("auto_ocr_lines", 0),
            ocrCharacters = preferences.getInt("auto_ocr_characters", 0),
            ocrStage = preferences.getString("auto_ocr_stage", null),
            ocrResolution = preferences.getInt("auto_ocr_resolution", 0),
            generatedAt = System.currentTimeMillis(),
            device = "${Build.MANUFACTURER} ${Build.MODEL}",
            processingMs = preferences.getLong("auto_ocr_processing_ms", 0),
            contentWakes = preferences.getLong("auto_reader_content_wakes", 0),
            supportHistory = preferences.getString("reader_support_events_v1", null),
            captureMs = preferences.getLong("auto_ocr_capture_ms", -1).takeIf { it >= 0 },
            confirmationMs = preferences.getLong("auto_read_latency_ms", -1).takeIf { it >= 0 },
            panelMs = preferences.getLong("auto_panel_latency_ms", -1).takeIf { it >= 0 }
        )
        // The English flag is true only when the stored language is exactly "en".
        val decisionTrace = DecisionReadTrace.report(
            preferences,
            EffectiveAccessRuntime.current().userId,
            preferences.getString("ui_language", "pt") == "en"
        )
        // A null stored language falls back to "pt", as in the call below.
        val processTrace = ReaderProcessDiagnostics.format(
            ReaderProcessDiagnostics.snapshot(context),
            preferences.getString("ui_language", "pt") ?: "pt"
        )
        // The three reports are joined with single newlines. The language preference is read again
        // for each part.
        return format(state, preferences.getString("ui_language", "pt") ?: "pt") + "\n" +
            decisionTrace + "\n" + processTrace
    }

    /**
     * Returns false instead of throwing when the chooser cannot be started, because `runCatching`
     * captures any exception from building the intent or calling `startActivity`.
     */
    fun share(context: Context, report: String): Boolean = runCatching {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            // The subject and chooser title are passed as Portuguese text through `uiText`.
            putExtra(Intent.EXTRA_SUBJECT, uiText(context, "Diagnóstico DriveMax"))
            putExtra(Intent.EXTRA_TEXT, report)
        }
        context.startActivity(Intent.createChooser(send, uiText(context, "Compartilhar diagnóstico")))
    }.isSuccess
}
