package br.com.calvizo.app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Asks the weather provider for a city's hourly forecast. The provider is a server that can't be
 * had here: its address is the setting "drivemax.weather.url" (a system property); without it the
 * lookup reports no forecast, which TripWeatherLookup handles as UNAVAILABLE.
 */
object TripWeatherClient {
    data class Response(val report: TripWeatherReport, val nextFetchAt: Long)

    private const val NEXT_FETCH_MS = 10_800_000L

    fun fetch(city: TripWeatherCity, now: Long): Response? {
        val base = System.getProperty("drivemax.weather.url")?.takeIf { it.isNotBlank() } ?: return null
        val connection = URL("$base?lat=${"%.4f".format(java.util.Locale.US, city.latitude)}&lon=${"%.4f".format(java.util.Locale.US, city.longitude)}")
            .openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 8_000; connection.readTimeout = 8_000
            if (connection.responseCode != 200) return null
            // Hourly series: time (ISO instant), instant air temperature and next hour's symbol code.
            val series = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                .getJSONObject("properties").getJSONArray("timeseries")
            val points = (0 until series.length()).mapNotNull { index ->
                val entry = series.getJSONObject(index)
                val data = entry.getJSONObject("data")
                val symbol = data.optJSONObject("next_1_hours")?.optJSONObject("summary")?.optString("symbol_code")
                    ?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                TripWeatherPoint(java.time.Instant.parse(entry.getString("time")).toEpochMilli(),
                    data.getJSONObject("instant").getJSONObject("details").getDouble("air_temperature"), symbol)
            }.take(8)
            val first = points.minByOrNull { kotlin.math.abs(now - it.at) } ?: return null
            val next = connection.getHeaderFieldDate("Expires", 0L).takeIf { it > now } ?: (now + NEXT_FETCH_MS)
            Response(TripWeatherReport(city.name, now, first.at, first.temperature, first.symbol, next, points), next)
        } finally {
            connection.disconnect()
        }
    }
}

/** The platform geocoder in the app's language region. */
fun android.content.Context.geocoder() = android.location.Geocoder(this, java.util.Locale.forLanguageTag("pt-BR"))

/** Up to five places named like [query], as cities the forecast can be asked for. */
suspend fun android.location.Geocoder.searchWeatherCities(query: String): List<TripWeatherCity> =
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        @Suppress("DEPRECATION")
        getFromLocationName(query, 5).orEmpty().mapNotNull { address ->
            val name = address.locality ?: address.subAdminArea ?: address.featureName ?: return@mapNotNull null
            TripWeatherCity(name, address.latitude, address.longitude, address.adminArea, address.countryName)
                .takeIf { address.hasLatitude() && address.hasLongitude() && it.valid() }
        }.distinct()
    }

/** A forecast for the settings preview; throws when the provider gives none. */
suspend fun fetchTripWeather(latitude: Double, longitude: Double, name: String): TripWeatherReport =
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        checkNotNull(TripWeatherClient.fetch(TripWeatherCity(name, latitude, longitude), System.currentTimeMillis())).report
    }
