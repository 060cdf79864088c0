/*
 * Decides whether a trip weather request is answered from the saved report, held back, or sent to
 * the provider, and returns the outcome as a Result carrying a Status. lookup checks owner,
 * consent and selected city first, then reuses a matching cached report while it is fresh.
 * Otherwise it enforces a three-hour gap per city, stored as an attempt time plus the city JSON,
 * and records the attempt before fetching. After the fetch it rechecks owner, consent and city
 * before writing the report to the cache key. Result.description turns the outcome into English or
 * Portuguese text.
 */
package br.com.calvizo.app

import android.content.SharedPreferences
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object TripWeatherLookup {
    /**
     * Drops the status and next-allowed time; the response is non-null only for CACHE and UPDATED.
     */
    fun load(
        p: SharedPreferences,
        owner: String?,
        city: TripWeatherCity,
        now: Long
    ): TripWeatherClient.Response? = lookup(p, owner, city, now).response

    /**
     * Locks on the object, so concurrent lookups cannot both pass the interval check before either
     * records its attempt.
     */
    @Synchronized
    fun lookup(
        p: SharedPreferences,
        owner: String?,
        city: TripWeatherCity?,
        now: Long,
        fetch: (TripWeatherCity, Long) -> TripWeatherClient.Response? = TripWeatherClient::fetch
    ): Result {
        if (!DriverHistoryStore.ownerUnchanged(owner)) return Result(Status.ACCOUNT_CHANGED)
        if (!p.getBoolean(TripReminderStore.weatherKey(owner), false)) {
            return Result(Status.CONSENT_REQUIRED)
        }
        if (city == null || !city.valid()) return Result(Status.CITY_REQUIRED)

        // Re-reads the stored city on each call; it runs again after the fetch because settings
        // may change while the request is in flight.
        fun current() = lookupValid(owner, p, city)
        if (!current()) return Result(Status.CITY_CHANGED)

        val cached = TripWeatherReport.parse(p.getString(TripReminderStore.cacheKey(owner), null))
            ?.takeIf { it.city == city.name }
        if (cached != null && cached.fresh(now) && cached.body(now, false) != null) {
            // The next attempt is never earlier than three hours after the fetch; with fetchedAt
            // 1_000 and nextFetchAt 5_000 it becomes max(5_000, 10_801_000) = 10_801_000.
            val nextAttempt = maxOf(cached.nextFetchAt, cached.fetchedAt + 10_800_000L)
            return Result(Status.CACHE, TripWeatherClient.Response(cached, nextAttempt), nextAttempt)
        }
        // A stale or unusable report still blocks requests until its own nextFetchAt.
        if (cached != null && now < cached.nextFetchAt) {
            return Result(Status.WAIT, nextAllowedAt = cached.nextFetchAt)
        }

        // At most one provider request per city every three hours
        val dateKey = RefinementSettings.key(owner, "trip_weather_attempt")
        val cityKey = RefinementSettings.key(owner, "trip_weather_attempt_city")
        val lastAttempt = p.getLong(dateKey, 0L)
        // A clock set back before the last attempt counts as still inside the interval; with
        // lastAttempt 1_000 and now 5_000_000 the caller waits until 10_801_000.
        if (p.getString(cityKey, null) == city.json() && lastAttempt > 0L &&
            (now < lastAttempt || now - lastAttempt < 10_800_000L)
        ) {
            return Result(
                Status.WAIT,
                nextAllowedAt = lastAttempt + 10_800_000L
            )
        }
        // The attempt is saved before the request, so a failing or throwing fetch still uses up
        // the three-hour slot; if the save fails, nothing is sent.
        if (!p.edit()
                .putLong(dateKey, now)
                .putString(cityKey, city.json())
                .commit()
        ) {
            return Result(Status.SAVE_FAILED)
        }
        // An exception thrown by fetch is treated like a null response.
        val response = runCatching { fetch(city, now) }.getOrNull()
            ?: return Result(
                Status.UNAVAILABLE,
                nextAllowedAt = now + 10_800_000L
            )
        // The fresh response is discarded, and the status names the first check that now fails.
        if (!current()) {
            return Result(
                when {
                    !DriverHistoryStore.ownerUnchanged(owner) -> Status.ACCOUNT_CHANGED
                    !p.getBoolean(TripReminderStore.weatherKey(owner), false) ->
                        Status.CONSENT_REQUIRED
                    else -> Status.CITY_CHANGED
                }
            )
        }
        if (!p.edit().putString(
                TripReminderStore.cacheKey(owner),
                response.report.json()
            ).commit()) {
            return Result(
                Status.SAVE_FAILED,
                nextAllowedAt = response.nextFetchAt
            )
        }
        return Result(Status.UPDATED, response, response.nextFetchAt)
    }

    /**
     * True only while the account is unchanged, consent is on and the stored city parses equal to
     * the given one.
     */
    private fun lookupValid(owner: String?, prefs: SharedPreferences, city: TripWeatherCity): Boolean =
        DriverHistoryStore.ownerUnchanged(owner) &&
            prefs.getBoolean(TripReminderStore.weatherKey(owner), false) &&
            TripWeatherCity.parse(prefs.getString(TripReminderStore.cityKey(owner), null)) == city

    enum class Status {
        CACHE,
        UPDATED,
        CONSENT_REQUIRED,
        CITY_REQUIRED,
        ACCOUNT_CHANGED,
        CITY_CHANGED,
        WAIT,
        UNAVAILABLE,
        SAVE_FAILED
    }

    data class Result(
        val status: Status,
        val response: TripWeatherClient.Response? = null,
        val nextAllowedAt: Long? = null
    ) {
        fun description(en: Boolean, zone: ZoneId = ZoneId.systemDefault()): String {
            val base = when (status) {
                Status.CACHE -> if (en) {
                    "Using a valid cached forecast."
                } else {
                    "Usando previsão válida salva no celular."
                }
                Status.UPDATED -> if (en) "Forecast updated." else "Previsão atualizada."
                Status.CONSENT_REQUIRED -> if (en) {
                    "Enable weather and confirm the lookup consent."
                } else {
                    "Ligue o clima e confirme a autorização de consulta."
                }
                Status.CITY_REQUIRED -> if (en) {
                    "Search and select a city first."
                } else {
                    "Busque e selecione uma cidade primeiro."
                }
                Status.ACCOUNT_CHANGED -> if (en) {
                    "Account changed. The lookup was cancelled."
                } else {
                    "A conta mudou. A consulta foi cancelada."
                }
                Status.CITY_CHANGED -> if (en) {
                    "City changed. Confirm the selected city again."
                } else {
                    "A cidade mudou. Confira a cidade selecionada."
                }
                Status.WAIT -> if (en) {
                    "Provider query interval in effect; no new request was sent."
                } else {
                    "Intervalo de consulta do provedor ativo; nenhuma nova consulta foi enviada."
                }
                Status.UNAVAILABLE -> if (en) {
                    "Forecast unavailable. The query did not return a valid forecast."
                } else {
                    "Previsão indisponível. A consulta não retornou uma previsão válida."
                }
                Status.SAVE_FAILED -> if (en) {
                    "Could not save the weather lookup on this device."
                } else {
                    "Não foi possível salvar a consulta de clima no celular."
                }
            }
            // A null or non-positive time adds nothing; otherwise it is shown as day/month
            // hour:minute in the given zone.
            val nextText = nextAllowedAt
                ?.takeIf { it > 0L }
                ?.let {
                    Instant.ofEpochMilli(it).atZone(zone)
                        .format(DateTimeFormatter.ofPattern("dd/MM HH:mm"))
                }
                ?.let {
                    if (en) {
                        " Next provider query allowed at $it."
                    } else {
                        " Próxima consulta ao provedor permitida em $it."
                    }
                }
                .orEmpty()
            return base + nextText
        }
    }
}
