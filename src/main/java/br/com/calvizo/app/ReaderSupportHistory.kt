/*
 * Keeps a short, time-limited diagnostic history of reader events as newline-separated,
 * pipe-delimited text that the caller stores, together with a separate capped capture counter.
 * decode parses the text, passes each line through safe and trims the result with bounded. append
 * re-decodes, adds one validated event unless it duplicates the newest one, and serializes again.
 * captureDiscard maps a discard reason to a code, throttles by the last entry of the same kind,
 * appends, and returns the new text and count, which the caller must persist. The object holds no
 * mutable state, so callers pass the previous text and count in on every call.
 */
package br.com.calvizo.app

object ReaderSupportHistory {
    const val KEY = "reader_support_events_v1"
    const val MAX_EVENTS = 20
    /**
     * One day, 86,400,000 ms; safe drops any event whose age exceeds this.
     */
    const val RETENTION_MS = 24 * 60 * 60 * 1_000L

    data class Event(
        val at: Long,
        val provider: String,
        val code: String,
        val lines: Int = 0,
        val characters: Int = 0,
        val resolution: Int = 0,
        val processingMs: Long = 0,
        val windows: Int = 0
    )

    /**
     * Whitelist of codes; safe rejects any event whose code is not listed here.
     */
    private val codes = setOf(
        "fare", "legs", "ambiguous_leg", "limits", "fare_validation",
        "complete", "timeout", "recognizer_error", "recognizer_stalled", "capture_error",
        "capture_protected", "capture_call", "capture_bitmap_unavailable", "frame_discard_owner",
        "frame_discard_window", "frame_discard_replaced", "frame_discard_expired", "frame_discard_paused"
    )

    /**
     * Only these two labels pass safe, so an unknown package makes captureDiscard return an
     * unrecorded update.
     */
    fun provider(pkg: String?): String? = when (pkg) {
        "com.ubercab.driver" -> "Uber"
        "com.app99.driver" -> "99"
        else -> null
    }

    /**
     * "complete" and the informational discard codes are never failures; an unlisted code such as
     * "x" is also false.
     */
    fun isFailure(code: String): Boolean = code in codes && code != "complete" && !informational(code)

    private val captureInfoCodes = setOf(
        "frame_discard_owner", "frame_discard_window", "frame_discard_replaced",
        "frame_discard_expired", "frame_discard_paused"
    )

    fun informational(code: String): Boolean = code in captureInfoCodes

    /**
     * Every condition must hold; a null or blank owner fails even when both other owners are null
     * too.
     */
    fun captureOwnerAllowed(owner: String?, serviceOwner: String?, currentOwner: String?, bound: Boolean): Boolean =
        bound && !owner.isNullOrBlank() && owner == serviceOwner && owner == currentOwner

    /**
     * Several reasons share a code; an unmapped reason returns null, and captureDiscard then
     * records nothing.
     */
    fun captureDiscardCode(reason: String): String? = when (reason) {
        "owner" -> "frame_discard_owner"
        "window" -> "frame_discard_window"
        "request_not_current", "request_replaced", "lease_expired", "recognizer_generation", "generation" -> "frame_discard_replaced"
        "disconnected", "binding", "recognizer_blocked", "reading_disabled", "consent_revoked", "access_blocked", "platform" -> "frame_discard_paused"
        "watchdog_timeout", "job_timeout", "capture_timeout" -> "frame_discard_expired"
        "bitmap_unavailable" -> "capture_bitmap_unavailable"
        else -> null
    }

    private const val MAX_CAPTURE_COUNT = 1_000_000_000L
    private const val MAX_INFORMATION_EVENTS = 4
    const val CAPTURE_COUNT_KEY = "reader_capture_diagnostic_count_v1"
    const val CAPTURE_FAILURE_AT_KEY = "reader_capture_diagnostic_failure_at_v1"
    const val CAPTURE_INFO_AT_KEY = "reader_capture_diagnostic_info_at_v1"

    /**
     * recorded is false when the text is returned unchanged (null becomes ""); code can still be
     * set when a throttled event was skipped.
     */
    data class CaptureUpdate(
        val encoded: String,
        val diagnosticCount: Long,
        val recorded: Boolean,
        val code: String?
    )

    private fun ignored(encoded: String?, boundedCount: Long, code: String? = null): CaptureUpdate =
        CaptureUpdate(encoded.orEmpty(), boundedCount, false, code)

    fun captureDiscard(
        encoded: String?,
        pkg: String?,
        reason: String,
        now: Long,
        count: Long,
        lastRecordedAt: Long = 0L,
        resolution: Int = 0,
        durationMs: Long = 0L,
        windows: Int = 0
    ): CaptureUpdate {
        /**
         * A negative stored count becomes 0, and a larger one is capped at one billion.
         */
        val boundedCount = count.coerceIn(0L, MAX_CAPTURE_COUNT)
        val code = captureDiscardCode(reason) ?: return ignored(encoded, boundedCount)
        val provider = provider(pkg) ?: return ignored(encoded, boundedCount)
        /**
         * The event is stamped with now, so a non-positive now makes safe reject it.
         */
        val event = safe(
            Event(now, provider, code, 0, 0, resolution, durationMs, windows), now
        ) ?: return ignored(encoded, boundedCount)
        val information = informational(code)
        val events = decode(encoded, now)
        // Latest stored event of the same kind, used to rate-limit new entries.
        val history = events.lastOrNull {
            // For non-informational codes only capture_bitmap_unavailable entries throttle, so a
            // stored "timeout" does not delay a bitmap event.
            informational(it.code) == information && it.code != "complete" &&
                (information || it.code == "capture_bitmap_unavailable")
        }?.at ?: 0L
        /**
         * The caller's last recorded time also counts, so throttling still applies after the
         * history text is cleared or lost.
         */
        val last = maxOf(lastRecordedAt, history)
        val interval = if (information) 30_000L else 10_000L
        /**
         * Example: an informational event last recorded at 100_000 blocks one at 125_000 (25_000 <
         * 30_000) but allows one at 130_000; a clock earlier than last is also blocked.
         */
        if (last > 0L && (now < last || now - last < interval)) {
            return ignored(encoded, boundedCount, code)
        }
        /**
         * The count grows only when the event passes throttling, and it stops at the cap.
         */
        return CaptureUpdate(
            append(encoded, event, now),
            (boundedCount + 1L).coerceAtMost(MAX_CAPTURE_COUNT),
            true,
            code
        )
    }

    /**
     * Branches are checked top to bottom; null and unlisted codes fall through to the generic
     * text.
     */
    fun guidance(code: String?, english: Boolean): String = when {
        code in captureInfoCodes -> if (english) {
            "INFO: an older frame was discarded after the screen, session or capture state changed. No ride decision was created."
        } else {
            "INFO: uma imagem antiga foi descartada após mudar a tela, a sessão ou o estado da captura. Nenhuma decisão de corrida foi criada."
        }
        code == "capture_bitmap_unavailable" -> if (english) {
            "The current capture could not be converted into an image. Keep the offer visible and send this diagnosis if it repeats."
        } else {
            "Não foi possível converter a captura atual em imagem. Mantenha a oferta visível e envie este diagnóstico se ocorrer novamente."
        }
        code == "fare" || code == "fare_validation" -> if (english) {
            "The price could not be verified. Keep the complete offer visible; do not enter a guessed price."
        } else {
            "O preço não pôde ser conferido. Mantenha a oferta completa visível; não informe um valor presumido."
        }
        code == "legs" || code == "ambiguous_leg" || code == "limits" -> if (english) {
            "Distance/time could not be verified. Open the complete offer details when available; do not accept a ride just to diagnose it."
        } else {
            "Distância/tempo não puderam ser conferidos. Abra os detalhes completos quando disponíveis; não aceite uma corrida só para diagnosticar."
        }
        code == "capture_protected" -> if (english) {
            "Android protected the window. The app cannot bypass this protection; send this report to support."
        } else {
            "O Android protegeu a janela. O app não pode contornar essa proteção; envie este relatório ao suporte."
        }
        code == "timeout" || code == "recognizer_stalled" -> if (english) {
            "Recognition took too long. Stop the analysis, reopen DriveMax and start it again. Send this report if it repeats."
        } else {
            "O reconhecimento demorou demais. Pare a análise, reabra o DriveMax e inicie novamente. Envie este relatório se ocorrer outra vez."
        }
        code == "complete" -> if (english) {
            "A complete offer was recognized. Earlier failures remain listed below for support."
        } else {
            "Uma oferta completa foi reconhecida. Falhas anteriores continuam relacionadas abaixo para o suporte."
        }
        else -> if (english) {
            "Keep Uber/99 and its complete offer visible. If reading fails, open this report and share it with support."
        } else {
            "Mantenha a Uber/99 e a oferta completa visíveis. Se a leitura falhar, abra este relatório e compartilhe com o suporte."
        }
    }

    /**
     * Rejects events with a non-positive time, a time after now, an age above RETENTION_MS, or an
     * unknown provider or code, and clamps the numbers; for example, a processingMs of 200_000
     * becomes 120_000.
     */
    private fun safe(event: Event, now: Long): Event? {
        if (event.at <= 0 || event.at > now || now - event.at > RETENTION_MS || event.provider !in setOf("Uber", "99") || event.code !in codes) {
            return null
        }
        return event.copy(
            lines = event.lines.coerceIn(0, 1_000),
            characters = event.characters.coerceIn(0, 30_000),
            resolution = event.resolution.coerceIn(0, 2),
            processingMs = event.processingMs.coerceIn(0, 120_000),
            windows = event.windows.coerceIn(0, 100)
        )
    }

    // Keeps only the newest informational events and, if the latest failure fell out
    // of the window, puts it back in place of the oldest entry.
    private fun bounded(events: List<Event>): List<Event> {
        val ordered = events.sortedBy { it.at }
        // Set membership uses data-class equality, so an older event identical to one of the four
        // newest informational events is kept as well.
        val recentInformation = ordered.filter { informational(it.code) }.takeLast(MAX_INFORMATION_EVENTS).toSet()
        val retained = ordered.filter { !informational(it.code) || it in recentInformation }
        val recent = retained.takeLast(MAX_EVENTS)
        // The newest failure among the retained events, found even when it is older than the last
        // MAX_EVENTS entries.
        val preservedFailure = retained.lastOrNull { isFailure(it.code) }
        // Example: with 25 events where only the oldest is a failure, the result is that failure
        // plus the newest 19, re-sorted by time, still 20 entries.
        return if (preservedFailure == null || preservedFailure in recent) {
            recent
        } else {
            (listOf(preservedFailure) + recent.takeLast(MAX_EVENTS - 1)).sortedBy { it.at }
        }
    }

    fun decode(encoded: String?, now: Long): List<Event> {
        // Input is capped at 12,000 characters and 100 lines before parsing, which bounds the work
        // done on a corrupt or oversized stored value.
        val events = encoded.orEmpty().take(12_000).lineSequence().take(MAX_EVENTS * 5).mapNotNull { line ->
            val fields = line.split('|')
            // A line is skipped if it has the wrong field count or any unparsable number; this
            // also covers a blank line from an empty input.
            if (fields.size != 9) return@mapNotNull null
            val event = Event(
                fields[0].toLongOrNull() ?: return@mapNotNull null,
                fields[1],
                fields[2],
                fields[3].toIntOrNull() ?: return@mapNotNull null,
                fields[4].toIntOrNull() ?: return@mapNotNull null,
                fields[5].toIntOrNull() ?: return@mapNotNull null,
                fields[6].toLongOrNull() ?: return@mapNotNull null,
                fields[7].toIntOrNull() ?: return@mapNotNull null
            )
            // Lines without the trailing version tag are dropped even if every other field parses.
            if (fields[8] != "v1") return@mapNotNull null
            // Stored events are checked again against the current time, so expired ones disappear
            // on every decode.
            safe(event, now)
        }.toList()
        return bounded(events)
    }

    /**
     * The history is always re-encoded, so even a rejected or duplicate event prunes expired
     * entries from the returned text.
     */
    fun append(encoded: String?, event: Event, now: Long): String {
        val events = decode(encoded, now)
        val safe = safe(event, now)
        // Example: if the newest event is at 50_000 and a new one with the same provider, code and
        // resolution arrives at 58_000, it is dropped; at 60_000 it is added.
        val duplicate = safe != null && events.lastOrNull()?.let {
            it.provider == safe.provider && it.code == safe.code &&
                it.resolution == safe.resolution && safe.at >= it.at && safe.at - it.at < 10_000
        } ?: false
        // Writes the same nine fields decode expects, ending with the version tag, one event per
        // line.
        return listOfNotNull(if (!duplicate) safe else null)
            .let { bounded(events + it) }.joinToString("\n") {
                "${it.at}|${it.provider}|${it.code}|${it.lines}|${it.characters}|${it.resolution}|${it.processingMs}|${it.windows}|v1"
            }
    }
}
