/*
 * Stateless display rules for the video recording screen. They map recording flags to a status,
 * format elapsed time, trim file selections, and decide which notice or status text should reach
 * the user. No state is shared between them, so callers may use them in any order.
 */
package br.com.calvizo.app

import java.util.Locale

object VideoMaxUiRulesR370 {
    enum class Status { READY, AUTHORIZING, PREPARING, RECORDING, LOCKED }

    /**
     * Flags are checked in priority order. For example, active=true with busy=true yields
     * PREPARING, and LOCKED appears only when no other flag is set.
     */
    fun status(active: Boolean, recording: Boolean, busy: Boolean, allowed: Boolean): Status =
        when { recording -> Status.RECORDING; active -> Status.PREPARING; busy -> Status.AUTHORIZING; !allowed -> Status.LOCKED; else -> Status.READY }

    fun elapsed(now: Long, startedAt: Long, recording: Boolean): String {
        // A clock that goes backwards clamps to zero. When not recording, or when startedAt is 0
        // or less, the result is 00:00:00. For example, 3725000 ms gives 3725 s, which prints as
        // 01:02:05.
        val total = if (recording && startedAt > 0L) ((now - startedAt).coerceAtLeast(0L) / 1000L) else 0L
        return String.format(Locale.ROOT, "%02d:%02d:%02d", total / 3600, (total / 60) % 60, total % 60)
    }

    /**
     * Keeps only the selected names that are still present in the current set.
     */
    fun selected(selected: Set<String>, current: Set<String>): Set<String> = selected.intersect(current)

    /**
     * File actions need a non-blank rendered owner that equals the current owner, no busy flag,
     * and at least one name.
     */
    fun canUseFiles(renderedOwner: String?, currentOwner: String?, busy: Boolean, names: Set<String>): Boolean =
        !renderedOwner.isNullOrBlank() && renderedOwner == currentOwner && !busy && names.isNotEmpty()

    fun fileFeedback(message: String): String =
        if (message.startsWith("Vídeos excluídos:")) message.lineSequence().drop(1).joinToString("\n") else message

    fun recordingNotice(active: Boolean, recording: Boolean): String? = when {
        recording -> "Gravação em andamento"
        !active -> "Gravação encerrada"
        else -> null
    }

    fun runtimeFeedback(status: String, active: Boolean): String? {
        val routine = setOf(
            "Pronto para gravar", "Gravando viagem", "Preparando câmera…",
            "Salvando vídeo em VideoMAX…", "Gravação encerrada",
            "Gravação encerrada · salvo em Vídeos/VideoMAX",
            "Gravação salva: limite do arquivo atingido",
            "Gravação salva: limite do arquivo atingido · salvo em Vídeos/VideoMAX"
        )
        // Returns a message only while inactive and only if it is non-blank and not one of the
        // routine texts above; otherwise it returns null.
        return status.takeIf { !active && it.isNotBlank() && it !in routine }
    }
}
