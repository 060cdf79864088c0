/*
 * Speaks periodic trip reminders, weather reports and trip-completion messages for the current
 * user, driven by repeated calls to tick on the main thread. Each tick resets per-user state when
 * the effective user changes, checks eligibility, starts a background weather fetch if one is due,
 * and then lets TripReminderDispatchR372 decide whether a completion message goes ahead of the
 * periodic phrase. The generation counter is shared by tick, settingsChanged and close: speech
 * validity lambdas capture its value and fail once it moves. Weather lookups run on a
 * single-thread executor, and their results are posted back to the main looper before any state or
 * preference is written.
 */
package br.com.calvizo.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.time.ZoneId
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

internal class TripReminderController(
    private val context: Context,
    private val prefs: SharedPreferences
) : AutoCloseable {
    /**
     * Weather results are posted here, so fetching, nextWeatherAt and the cache write happen on
     * the same thread that runs tick.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val network: ExecutorService = Executors.newSingleThreadExecutor()
    private val cadence = TripPhraseCadenceR371()
    private var speaker: TripPhraseSpeaker? = null
    /**
     * User id that speaker and cadence state belong to; tick discards both when it no longer
     * matches.
     */
    private var speakerOwner: String? = null
    private var fetching = false; private var closed = false
    // Bumped whenever state changes so that speech queued under an older generation is dropped.
    private var generation = 0L
    /**
     * Wall-clock milliseconds before which refreshWeather will not look up weather; 0 forces a
     * check on the next tick.
     */
    private var nextWeatherAt = 0L

    /**
     * Every gate must hold; it is also re-evaluated inside speech validity lambdas, so turning a
     * setting off mid-queue invalidates pending speech.
     */
    private fun eligible(owner: String?): Boolean =
        !closed && DriverHistoryStore.ownerUnchanged(owner) && EffectiveAccessRuntime.allows("copilot") &&
            TripReminderStore.enabled(prefs, owner) && prefs.getBoolean("auto_read_enabled", false) &&
            ReaderRuntime.available(SystemClock.elapsedRealtime())

    fun tick() {
        val owner = EffectiveAccessRuntime.current().userId
        if (speakerOwner != owner) {
            speaker?.close(); speaker = null; speakerOwner = owner
            nextWeatherAt = 0L; generation++; cadence.reset()
        }
        val elapsed = SystemClock.elapsedRealtime()
        val active = eligible(owner)
        // Evaluated before the active check, so cadence is told about inactive ticks too.
        val phraseDue = cadence.due(owner, active, elapsed)
        if (!active) {
            generation++
            TripLifecycleRuntimeR346.discardCompletion(owner)
            speaker?.stop(); return
        }
        if (speaker == null) speaker = TripPhraseSpeaker(context, prefs)
        val now = System.currentTimeMillis()
        refreshWeather(owner, now)
        // Local non-null copy, so the lambdas below keep using this speaker even if the field is
        // later replaced.
        val voice = speaker ?: return
        val runGeneration = generation
        // Returns true only when no completion message is pending and the periodic phrase is due;
        // every other path ends this tick here.
        if (!TripReminderDispatchR372.allowPeriodic(
                owner,
                phraseDue,
                { SystemClock.elapsedRealtime() },
                voice.ready,
                CopilotSpeechPlayback.allowsBackground(),
                { generation == runGeneration && eligible(owner) },
                { voice.stop() },
                { ready, body -> voice.speak(owner, ready, body) },
                { TripLifecycleRuntimeR346.completionBody(prefs.getString("ui_language", "pt") == "en") }
            )
        ) return
        if (!voice.ready || !CopilotSpeechPlayback.allowsBackground()) return
        // The weather body is built here only to test whether one exists; the spoken text is built
        // later by body().
        val candidate = cadence.candidate(tickWeatherBody(owner, now, english = false) != null)
        val claim = cadence.announcement(candidate)
        val dispatchGeneration = generation
        // Rebuilt when speech actually runs, so the clock and language reflect the moment of
        // speaking, not the moment of queueing.
        fun body(): String? {
            val clock = System.currentTimeMillis()
            val english = prefs.getString("ui_language", "pt") == "en"
            return if (candidate == "weather") tickWeatherBody(owner, clock, english)
            else TripReminderRules.body(claim, clock, ZoneId.systemDefault(), english)
        }
        // Returning before attempted means an empty body is not counted against the cadence.
        body() ?: return
        cadence.attempted(SystemClock.elapsedRealtime())
        // The phrase is recorded as dispatched only when speak accepts it.
        if (voice.speak(owner, { generation == dispatchGeneration && eligible(owner) }, ::body)) {
            cadence.dispatched(candidate, SystemClock.elapsedRealtime())
        }
    }

    private fun tickWeatherBody(owner: String?, now: Long, english: Boolean): String? {
        val enabled = prefs.getBoolean(TripReminderStore.weatherKey(owner), false)
        // A cached report only counts while it still belongs to the selected city.
        val report = if (enabled)
            TripWeatherReport.parse(prefs.getString(TripReminderStore.cacheKey(owner), null))
                ?.takeIf { it.city == TripWeatherCity.parse(
                    prefs.getString(TripReminderStore.cityKey(owner), null))?.name }
        else null
        return report?.body(now, english)
    }

    fun settingsChanged(key: String?) {
        val owner = EffectiveAccessRuntime.current().userId
        // Any setting that changes what is said or which voice says it invalidates queued speech
        // and restarts the cadence.
        if (key in setOf(
                TripReminderStore.enabledKey(owner), TripReminderStore.weatherKey(owner),
                TripReminderStore.cityKey(owner), TripReminderStore.techKey(owner),
                "ui_language", "auto_read_enabled"
            ) || CopilotVoices.isSelectionSetting(key)
        ) {
            generation++; cadence.reset()
            TripLifecycleRuntimeR346.discardCompletion(owner)
            speaker?.stop()
        }
        // A new speaker is created lazily on the next tick.
        if (key == "car_voice_android_revision") { speaker?.close(); speaker = null }
        if (key in setOf(TripReminderStore.weatherKey(owner), TripReminderStore.cityKey(owner)))
            nextWeatherAt = 0L
        if (!eligible(owner)) speaker?.stop()
    }

    private fun refreshWeather(owner: String?, now: Long) {
        if (fetching || now < nextWeatherAt || !prefs.getBoolean(TripReminderStore.weatherKey(owner), false)) return
        val city = TripWeatherCity.parse(prefs.getString(TripReminderStore.cityKey(owner), null)) ?: return
        val cached = TripWeatherReport.parse(prefs.getString(TripReminderStore.cacheKey(owner), null))
        // A fresh cached report delays the next lookup to the later of its nextFetchAt and three
        // hours after fetchedAt; fetched at 12:00 with nextFetchAt 14:00 gives 15:00.
        if (cached?.city == city.name && cached.fresh(now)) { nextWeatherAt = maxOf(cached.nextFetchAt, cached.fetchedAt + 3.hours.inWholeMilliseconds); return }
        // Set ten minutes ahead before fetching, so a null result retries no sooner than that.
        fetching = true; nextWeatherAt = now + 10.minutes.inWholeMilliseconds
        network.execute {
            val result = TripWeatherLookup.load(prefs, owner, city, now)
            handler.post {
                fetching = false
                // The result is kept only if weather is still enabled and the same city is
                // selected; otherwise it is dropped, though fetching is still cleared.
                if (result != null && eligible(owner) && prefs.getBoolean(TripReminderStore.weatherKey(owner), false) &&
                    TripWeatherCity.parse(prefs.getString(TripReminderStore.cityKey(owner), null)) == city
                ) {
                    nextWeatherAt = result.nextFetchAt
                    prefs.edit().putString(TripReminderStore.cacheKey(owner), result.report.json()).apply()
                }
            }
        }
    }

    override fun close() {
        closed = true; generation++; cadence.reset(); TripLifecycleRuntimeR346.discardCompletion(speakerOwner); speaker?.close(); speaker = null; network.shutdownNow()
    }
}
