/*
 * Holds a city for weather reminders and converts it to and from JSON. parse returns null for
 * null, malformed or out-of-range input, and it reads a JSON null or blank admin1 or country as
 * absent.
 */
package br.com.calvizo.app

import org.json.JSONObject

/** A city chosen for weather reminders, with the coordinates the forecast is asked for. */
data class TripWeatherCity(
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val admin1: String? = null,
    val country: String? = null,
) {
    fun valid(): Boolean = name.isNotBlank() && latitude.isFinite() && latitude in -90.0..90.0 &&
        longitude.isFinite() && longitude in -180.0..180.0

    /**
     * A missing region or country is written as JSON null, which parse reads back as null.
     */
    fun json(): String = JSONObject().put("name", name).put("latitude", latitude).put("longitude", longitude)
        .put("admin1", admin1 ?: JSONObject.NULL).put("country", country ?: JSONObject.NULL).toString()

    companion object {
        fun parse(raw: String?): TripWeatherCity? = runCatching {
            // A null raw string returns null at once; a missing name or coordinate throws, and the
            // throw becomes null.
            val value = JSONObject(raw ?: return null)
            TripWeatherCity(value.getString("name"), value.getDouble("latitude"), value.getDouble("longitude"),
                value.optString("admin1").takeIf { !value.isNull("admin1") && it.isNotBlank() },
                value.optString("country").takeIf { !value.isNull("country") && it.isNotBlank() })
        }.getOrNull()?.takeIf { it.valid() }
    }
}
