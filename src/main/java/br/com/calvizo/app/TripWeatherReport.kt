/*
 * Holds a cached weather forecast for one city and turns it into a short Portuguese or English
 * sentence. Forecast points are chosen by the timestamp nearest to the current time, and the
 * single top-level reading is used when the list is empty. fresh gates body, which returns null
 * for stale, implausible or unrecognized data. json and parse round-trip the report through
 * org.json; parse keeps at most eight points and returns null on malformed input.
 */
package br.com.calvizo.app

import org.json.JSONArray
import org.json.JSONObject

data class TripWeatherReport(
    val city: String,
    val fetchedAt: Long,
    val forecastAt: Long,
    val temperature: Double,
    val symbol: String,
    val nextFetchAt: Long = 0L,
    val points: List<TripWeatherPoint> = emptyList(),
) {
    /**
     * Picks the point closest in time to now; for example, with points at 12:00 and 13:00 and now
     * at 12:40, it picks 13:00. The fallback list keeps minBy from ever seeing an empty list.
     */
    private fun point(now: Long): TripWeatherPoint =
        (points.ifEmpty { listOf(TripWeatherPoint(forecastAt, temperature, symbol)) })
            .minBy { kotlin.math.abs(now - it.at) }

    fun fresh(now: Long): Boolean {
        val point = point(now)
        // The fetch must be at most three hours old (10,800,000 ms) and not in the future, the
        // chosen point must lie within 90 minutes (5,400,000 ms) of now, and the temperature must
        // be finite and between -80 and 60.
        return now >= fetchedAt &&
            now - fetchedAt <= 10_800_000L &&
            kotlin.math.abs(now - point.at) <= 5_400_000L &&
            point.temperature.isFinite() &&
            point.temperature in -80.0..60.0
    }

    fun body(now: Long, en: Boolean): String? {
        if (!fresh(now)) return null
        val point = point(now)
        // Drops the last underscore suffix, so "clearsky_day" becomes "clearsky"; a symbol with no
        // underscore is compared whole.
        val condition = when (point.symbol.substringBeforeLast('_')) {
            "clearsky" -> if (en) "clear skies" else "céu limpo"
            "fair", "partlycloudy" -> if (en) "partly cloudy" else "parcialmente nublado"
            "cloudy" -> if (en) "cloudy" else "nublado"
            "fog" -> if (en) "fog" else "neblina"
            else -> when {
                // The order of these checks decides mixed symbols: one containing both "thunder"
                // and "rain" reads as thunderstorms. An unknown symbol makes the whole body null.
                point.symbol.contains("thunder") -> if (en) "thunderstorms" else "trovoadas"
                point.symbol.contains("rain") -> if (en) "rain" else "chuva"
                point.symbol.contains("snow") -> if (en) "snow" else "neve"
                point.symbol.contains("sleet") -> if (en) "sleet" else "chuva e neve"
                else -> return null
            }
        }
        // kotlin.math.round sends ties to the even integer, so 21.5 gives 22 and 22.5 also gives
        // 22.
        val degrees = kotlin.math.round(point.temperature).toInt()
        return if (en) "Forecast: $degrees degrees, $condition." else "Previsão: $degrees graus, $condition."
    }

    fun json(): String = JSONObject()
        .put("city", city)
        .put("fetchedAt", fetchedAt)
        .put("forecastAt", forecastAt)
        .put("temperature", temperature)
        .put("symbol", symbol)
        .put("nextFetchAt", nextFetchAt)
        .put(
            "points",
            JSONArray().also { output ->
                points.forEach { point ->
                    output.put(JSONObject().put("at", point.at).put("temperature", point.temperature).put("symbol", point.symbol))
                }
            },
        )
        .toString()

    companion object {
        // A missing required key, a wrong type, or a null raw value (parsed as empty text) throws
        // inside runCatching and yields null. An absent nextFetchAt becomes 0.
        fun parse(raw: String?): TripWeatherReport? = runCatching {
            val value = JSONObject(raw.orEmpty())
            val forecastPoints = value.optJSONArray("points")
            val points = if (forecastPoints == null) emptyList() else {
                (0 until minOf(forecastPoints.length(), 8)).map(forecastPoints::getJSONObject).map { point ->
                    TripWeatherPoint(
                        point.getLong("at"),
                        point.getDouble("temperature"),
                        point.getString("symbol"),
                    )
                }
            }
            TripWeatherReport(
                city = value.getString("city"),
                fetchedAt = value.getLong("fetchedAt"),
                forecastAt = value.getLong("forecastAt"),
                temperature = value.getDouble("temperature"),
                symbol = value.getString("symbol"),
                nextFetchAt = value.optLong("nextFetchAt"),
                points = points,
            )
        }.getOrNull()
    }
}
