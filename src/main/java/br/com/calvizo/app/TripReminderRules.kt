/*
 * Decides which spoken trip reminder is due and what it says, in Portuguese or English. valid
 * gates the other checks using the session's age and the boot clock. due turns the time since the
 * trip started into a ten-minute slot and a reminder kind. body and weatherBody turn that kind
 * into a phrase. due returns null for any slot not above lastSlot, so advancing lastSlot after
 * each result stops a slot from firing twice.
 */
package br.com.calvizo.app

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.abs

object TripReminderRules {
    /**
     * Twelve hours; a session accepted longer ago than this fails valid.
     */
    const val MAX_AGE_MS = 43_200_000L
    /**
     * Ten minutes, the length of one reminder slot.
     */
    const val INTERVAL_MS = 600_000L
    const val PAUSE_MS = 500L

    /**
     * lastSlot of -1 means no slot has been handled yet, and while startedAt is null due yields
     * nothing.
     */
    data class Session(
        val id: String,
        val provider: String,
        val acceptedAt: Long,
        val bootEpoch: Long,
        val lastSlot: Int = -1,
        val startedAt: Long? = null,
    )

    /**
     * motivation is read only for the "motivation" kind; speak false marks the slot handled
     * without any speech.
     */
    data class Due(
        val slot: Int,
        val kind: String,
        val motivation: Int = 0,
        val speak: Boolean = true,
    )

    /**
     * now - elapsed estimates the wall-clock moment that elapsed counts from, so a drift of more
     * than 30 s from bootEpoch rejects the session.
     */
    fun valid(s: Session, now: Long, elapsed: Long): Boolean =
        s.id.isNotBlank() &&
            s.provider in AutomaticOfferRules.packages &&
            s.acceptedAt > 0 &&
            now >= s.acceptedAt &&
            now - s.acceptedAt <= MAX_AGE_MS &&
            elapsed >= 0 &&
            abs(now - elapsed - s.bootEpoch) <= 30_000

    fun matchCancelled(
        s: Session,
        provider: String,
        token: Long,
        observedAt: Long,
        now: Long,
        elapsed: Long,
    ): Boolean {
        // The session id must be exactly the provider and the token joined by a colon.
        if (!valid(s, now, elapsed) || token <= 0 || s.provider != provider ||
            s.id != "$provider:$token"
        ) {
            return false
        }
        // Moves acceptedAt onto the elapsed timeline. For example, with now=1_000_000,
        // acceptedAt=940_000 and elapsed=500_000 this gives 440_000, so observedAt must lie within
        // 440_000..500_000.
        val acceptedElapsed = elapsed - (now - s.acceptedAt)
        return observedAt > 0 && observedAt >= acceptedElapsed && observedAt <= elapsed
    }

    fun due(s: Session, now: Long, elapsed: Long): Due? {
        if (!valid(s, now, elapsed)) return null
        val started = s.startedAt ?: return null
        // A start before acceptance or in the future is rejected.
        if (started < s.acceptedAt || started > now) return null
        val age = now - started
        if (age < 30_000) return null

        // For example, an age of 1_230_000 gives slot 2 with a remainder of 30_000, so cycle 1
        // yields "time". An age of 2_100_000 gives slot 3, but its 300_000 remainder makes it a
        // skip.
        val slot = (age / INTERVAL_MS).toInt()
        if (slot <= s.lastSlot) return null
        // The seat-belt prompt is spoken only within the first three minutes.
        if (slot == 0) return Due(0, "belt", speak = age <= 180_000)
        // Too far past the slot boundary: mark the slot as handled without speaking.
        if (age % INTERVAL_MS > 45_000L) return Due(slot, "skip", speak = false)

        // The cycle repeats every 13 slots: slot 14 is "calm" again, and cycles 3..12 pick
        // motivation indices 0..9.
        return when (val cycle = (slot - 1) % 13) {
            0 -> Due(slot, "calm")
            1 -> Due(slot, "time")
            2 -> Due(slot, "weather")
            else -> Due(slot, "motivation", cycle - 3)
        }
    }

    /** The spoken weather phrase for the chosen city; null when the forecast is stale or unknown. */
    fun weatherBody(city: TripWeatherCity, report: TripWeatherReport, now: Long, en: Boolean): String? =
        report.body(now, en)?.let { "${city.name}. $it" }

    /**
     * Hours 5..11 give a morning greeting, hours 12..17 an afternoon one, and all other hours,
     * including 0..4, an evening one. The "weather" kind yields no text here, and an out-of-range
     * motivation index yields null.
     */
    fun body(due: Due, now: Long, zone: ZoneId, en: Boolean): String? = when (due.kind) {
        "greeting" -> when (ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), zone).hour) {
            in 5..11 -> if (en) "Good morning. Drive with care." else "Bom dia. Dirija com cuidado."
            in 12..17 -> if (en) "Good afternoon. Stay attentive." else "Boa tarde. Mantenha a atenção."
            else -> if (en) "Good evening. Drive with care." else "Boa noite. Dirija com cuidado."
        }
        "time" -> (if (en) "It is " else "Agora são ") +
            ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), zone)
                .format(DateTimeFormatter.ofPattern("HH:mm")) + "."
        "belt" -> if (en) "Is everyone wearing a seat belt?" else "Todos estão de cinto de segurança?"
        "calm" -> if (en) "The journey seems calm." else "A viagem parece estar tranquila."
        "weather" -> null
        "motivation" -> (if (en) periodicMotivationalEn else periodicMotivationalPt)
            .getOrNull(due.motivation)
        else -> null
    }

    val motivationalPt = listOf(
        "Dirija com calma e atenção.",
        "Seu cuidado faz a diferença.",
        "Cada trajeto merece atenção.",
        "Respeite sempre os seus limites.",
        "Conforto começa com direção suave.",
        "Mantenha o foco no caminho.",
        "Uma pausa também faz bem.",
        "Segurança acompanha cada boa escolha.",
        "Continue com serenidade e atenção.",
        "Seu bem-estar também é prioridade.",
    )
    /**
     * Its first ten entries are the base list, and ten extra phrases follow.
     */
    val periodicMotivationalPt = motivationalPt + listOf(
        "Sua atenção protege vidas.",
        "Respeite os limites de velocidade.",
        "Mantenha distância com segurança.",
        "Respire e siga com calma.",
        "Evite distrações ao volante.",
        "Seu descanso também importa.",
        "Cuide de você no caminho.",
        "Paciência ajuda a dirigir melhor.",
        "Atenção aos pedestres e ciclistas.",
        "Gentileza também faz parte.",
    )
    private val motivationalEn = listOf(
        "Drive calmly and stay attentive.",
        "Your care makes a difference.",
        "Every journey deserves your attention.",
        "Always respect your personal limits.",
        "Comfort starts with smooth driving.",
        "Stay focused on the road.",
        "A short break helps too.",
        "Safety accompanies every good choice.",
        "Continue calmly and stay attentive.",
        "Your wellbeing matters as well.",
    )
    /**
     * The same index means the same phrase as in periodicMotivationalPt.
     */
    private val periodicMotivationalEn = motivationalEn + listOf(
        "Your attention protects lives.",
        "Respect the speed limits.",
        "Keep a safe following distance.",
        "Breathe and proceed calmly.",
        "Avoid distractions while driving.",
        "Your rest matters too.",
        "Take care of yourself along the way.",
        "Patience helps you drive better.",
        "Watch for pedestrians and cyclists.",
        "Kindness matters as well.",
    )
}
