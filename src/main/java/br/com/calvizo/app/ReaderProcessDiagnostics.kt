/*
 * Reads what Android reports about the reader's process and turns it into a Portuguese or English
 * text block. snapshot asks PowerManager and ActivityManager for three facts: the battery
 * optimization exemption, the background restriction and, on API 30 and above, the newest recorded
 * exit. It wraps each query in runCatching, so a missing service or a thrown call becomes null.
 * Exit records pass through reason and cleanup, then the recency filter, before being stored in
 * State. format only reads a State, so snapshot must run first; the object keeps no state of its
 * own.
 */
package br.com.calvizo.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.PowerManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Factos sobre o processo do leitor registrados pelo Android e sua descrição em texto. */
internal object ReaderProcessDiagnostics {
    /**
     * Twenty-four hours in milliseconds (86,400,000), the inclusive upper bound on an exit's age
     * used by recent.
     */
    private const val recentExitMillis = 24 * 60 * 60 * 1000L

    /**
     * Kind of cleanup inferred from an exit record's description text; only the reasons checked in
     * cleanup can carry one.
     */
    enum class Cleanup { RECENTS, LOCK_SCREEN, SYSTEM_CLEANER }
    enum class Reason {
        SELF, SIGNAL, MEMORY, CRASH, NATIVE_CRASH, ANR, INITIALIZATION, PERMISSION, RESOURCES,
        USER_REQUEST, USER_STOP, DEPENDENCY, OTHER, FREEZER, PACKAGE_STATE, UPDATE, UNKNOWN
    }
    /**
     * at is the exit timestamp in epoch milliseconds; cleanup stays null unless a known
     * description was recognized.
     */
    data class Exit(val reason: Reason, val at: Long, val cleanup: Cleanup? = null)
    /**
     * A null Boolean means the value could not be read or the API level lacks it; a null exit
     * means no recent record was found or the API level is below 30.
     */
    data class State(
        val api: Int,
        val batteryExempt: Boolean?,
        val backgroundRestricted: Boolean?,
        val exit: Exit?
    )

    /**
     * The description is trimmed and then matched exactly, so " SwipeUpClean " gives RECENTS,
     * while "swipeupclean", an unlisted text or a null description gives null.
     */
    fun cleanup(reason: Reason, description: String?): Cleanup? =
        if (reason in setOf(Reason.OTHER, Reason.USER_REQUEST, Reason.USER_STOP)) {
            when (description?.trim()) {
                "OneKeyClean" -> Cleanup.SYSTEM_CLEANER
                "SwipeUpClean" -> Cleanup.RECENTS
                "LockScreenClean" -> Cleanup.LOCK_SCREEN
                else -> null
            }
        } else null

    /**
     * Maps ApplicationExitInfo reason codes one-to-one; any code not listed here falls to UNKNOWN.
     */
    fun reason(code: Int): Reason = when (code) {
        ApplicationExitInfo.REASON_EXIT_SELF -> Reason.SELF
        ApplicationExitInfo.REASON_SIGNALED -> Reason.SIGNAL
        ApplicationExitInfo.REASON_LOW_MEMORY -> Reason.MEMORY
        ApplicationExitInfo.REASON_CRASH -> Reason.CRASH
        ApplicationExitInfo.REASON_CRASH_NATIVE -> Reason.NATIVE_CRASH
        ApplicationExitInfo.REASON_ANR -> Reason.ANR
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> Reason.INITIALIZATION
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> Reason.PERMISSION
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> Reason.RESOURCES
        ApplicationExitInfo.REASON_USER_REQUESTED -> Reason.USER_REQUEST
        ApplicationExitInfo.REASON_USER_STOPPED -> Reason.USER_STOP
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> Reason.DEPENDENCY
        ApplicationExitInfo.REASON_OTHER -> Reason.OTHER
        ApplicationExitInfo.REASON_FREEZER -> Reason.FREEZER
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> Reason.PACKAGE_STATE
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> Reason.UPDATE
        else -> Reason.UNKNOWN
    }

    /**
     * The timestamp must be positive, not after now, and at most 24 hours old; with now =
     * 100,000,000, at = 13,600,000 is recent, 13,599,999 is not, and 0 is always rejected.
     */
    fun recent(exit: Exit, now: Long): Boolean =
        exit.at in 1..now && now - exit.at <= recentExitMillis

    fun snapshot(c: Context): State {
        // Null when the service is absent or the call throws.
        val battery = runCatching {
            c.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(c.packageName)
        }.getOrNull()
        val manager = c.getSystemService(ActivityManager::class.java)
        // isBackgroundRestricted exists from API 28, so older devices report null.
        val restricted = if (Build.VERSION.SDK_INT >= 28) {
            runCatching { manager?.isBackgroundRestricted }.getOrNull()
        } else null
        // Read once so every exit record is judged against the same instant.
        val now = System.currentTimeMillis()
        val exit = if (Build.VERSION.SDK_INT >= 30) {
            runCatching {
                // Requests at most five records with pid 0, which matches every process of the
                // package. The filter then keeps only the main process, whose name equals the
                // package name, so secondary processes are dropped. The newest survivor of the
                // 24-hour check wins, and it is null if none remain.
                manager?.getHistoricalProcessExitReasons(c.packageName, 0, 5)
                    ?.filter { it.processName == c.packageName }
                    ?.map {
                        // The reason is decoded first because cleanup depends on the decoded
                        // reason, not the raw code.
                        val decoded = reason(it.reason)
                        Exit(decoded, it.timestamp, cleanup(decoded, it.description))
                    }
                    ?.filter { recent(it, now) }
                    ?.maxByOrNull { it.at }
            }.getOrNull()
        } else null
        // The API level is stored so format can tell "not supported" apart from "no recent exit".
        return State(Build.VERSION.SDK_INT, battery, restricted, exit)
    }

    /**
     * Only the exact string "en" selects English; anything else, including "EN" or "en-US", yields
     * Portuguese.
     */
    private fun t(language: String, pt: String, en: String) =
        if (language == "en") en else pt

    /**
     * Renders a tri-state flag, with null shown as "unavailable" rather than as no.
     */
    private fun yes(language: String, value: Boolean?) =
        when (value) {
            true -> t(language, "sim", "yes"); false -> t(language, "não", "no")
            null -> t(language, "não disponível", "unavailable")
        }

    /**
     * Builds the lines in a fixed order: heading, battery exemption, background restriction,
     * latest exit, an optional cleanup line and a closing disclaimer.
     */
    fun format(s: State, language: String = "pt"): String {
        val reason = s.exit?.let { exit ->
            when (exit.reason) {
                Reason.SELF -> t(language,
                    "encerramento pelo próprio processo",
                    "process self-exit")
                Reason.SIGNAL -> t(language,
                    "sinal do sistema (causa não determinada)",
                    "system signal (cause not determined)")
                Reason.MEMORY -> t(language,
                    "falta de memória registrada pelo Android",
                    "Android reported low memory")
                // Managed and native crashes share one description.
                Reason.CRASH, Reason.NATIVE_CRASH -> t(language,
                    "falha do processo",
                    "process crash")
                Reason.ANR -> t(language,
                    "aplicativo sem resposta",
                    "application not responding")
                Reason.INITIALIZATION -> t(language,
                    "falha na inicialização",
                    "initialization failure")
                Reason.PERMISSION -> t(language,
                    "mudança de permissão",
                    "permission change")
                Reason.RESOURCES -> t(language,
                    "limite de recursos",
                    "resource limit")
                Reason.USER_REQUEST -> t(language,
                    "solicitação externa de encerramento (pode incluir atualização)",
                    "external stop request (may include an update)")
                Reason.USER_STOP -> t(language,
                    "encerramento solicitado pelo usuário",
                    "user-requested stop")
                Reason.DEPENDENCY -> t(language,
                    "processo dependente encerrado",
                    "dependency process ended")
                Reason.FREEZER -> t(language,
                    "congelamento pelo sistema",
                    "system freezer")
                Reason.PACKAGE_STATE -> t(language,
                    "mudança no estado do aplicativo",
                    "app state changed")
                Reason.UPDATE -> t(language,
                    "atualização do aplicativo",
                    "app update")
                // OTHER and UNKNOWN are reported identically.
                Reason.OTHER, Reason.UNKNOWN -> t(language,
                    "não identificado",
                    "not identified")
            }
        }
        // Below API 30 this line says the feature is unavailable, whatever s.exit holds.
        val exit = if (s.api < 30) {
            t(language,
                "Disponível no Android 11 ou superior.",
                "Available on Android 11 or later.")
        } else {
            s.exit?.let {
                // The pattern uses Locale.ROOT and the device's default time zone, with a numeric
                // offset such as -0300. reason is non-null here because exit is non-null.
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).format(Date(it.at)) +
                    " · " + reason
            } ?: t(language,
                "Nenhum encerramento recente disponível.",
                "No recent exit available.")
        }
        val cleanup = s.exit?.cleanup?.let {
            when (it) {
                Cleanup.RECENTS -> t(language,
                    "limpeza ao remover dos aplicativos recentes",
                    "cleanup after removal from recent apps")
                Cleanup.LOCK_SCREEN -> t(language,
                    "limpeza ao bloquear a tela",
                    "cleanup on screen lock")
                Cleanup.SYSTEM_CLEANER -> t(language,
                    "limpeza de aplicativos pelo sistema",
                    "system app cleanup")
            }
        }
        // listOfNotNull drops the cleanup line when it is absent, so the text has five or six
        // lines.
        return listOfNotNull(
            t(language,
                "CONEXÃO E SEGUNDO PLANO",
                "CONNECTION AND BACKGROUND"),
            t(language,
                "Isento de otimização de bateria: ",
                "Battery optimization exemption: ") + yes(language, s.batteryExempt),
            t(language,
                "Atividade em segundo plano restrita pelo Android: ",
                "Android background restriction: ") + yes(language, s.backgroundRestricted),
            t(language,
                "Último encerramento do processo nas últimas 24 horas: ",
                "Latest process exit in the last 24 hours: ") + exit,
            cleanup?.let {
                t(language,
                    "Indicação adicional registrada pelo Android: ",
                    "Additional indication recorded by Android: ") + it
            },
            t(language,
                "O registro de encerramento e a otimização de bateria não comprovam a causa desta desconexão.",
                "The exit record and battery optimization do not prove the cause of this disconnection.")
        ).joinToString("\n")
    }
}
