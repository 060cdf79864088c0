/*
 * Converts OfferCaptureRecord to and from org.json objects using short keys such as "scope", "at"
 * and "key". encode writes absent optional text as JSON null and leaves out captureId, decisionId
 * and content when they are null. decode is strict on required fields and throws on missing or
 * malformed ones, while the two ids are checked and quietly dropped to null when they fail.
 */
package br.com.calvizo.app

import org.json.JSONObject
import kotlin.text.Regex

/** JSON codec for [OfferCaptureRecord]. */
internal object OfferCaptureRecordCodec {
    fun encode(row: OfferCaptureRecord): JSONObject = JSONObject()
        .put("token", row.token)
        .put("scope", row.ownerScope)
        .put("pkg", row.pkg)
        .put("session", row.session)
        .put("generation", row.generation)
        .put("window", row.window)
        .put("at", row.capturedAt)
        .put("elapsed", row.elapsed)
        .put("key", row.semanticKey ?: JSONObject.NULL)
        .put("uri", row.uri)
        .apply {
            row.captureId?.let { put("captureId", it) }
            row.decisionId?.let { put("decisionId", it) }
            row.content?.let { c ->
                put("content", JSONObject()
                    .put("fare", c.fare)
                    .put("pickupKm", c.pickupKm)
                    .put("pickupMin", c.pickupMin)
                    .put("rideKm", c.rideKm)
                    .put("rideMin", c.rideMin)
                    .put("pickupAddress", c.pickupAddress ?: JSONObject.NULL)
                    .put("destinationAddress", c.destinationAddress ?: JSONObject.NULL)
                    .put("paymentMethod", c.paymentMethod ?: JSONObject.NULL)
                    .put("passengerRating", c.passengerRating ?: JSONObject.NULL)
                    .put("passengerTrips", c.passengerTrips ?: JSONObject.NULL)
                    .put("stops", c.stops ?: JSONObject.NULL))
            }
        }

    /**
     * org.json may hold a whole number as Int or Long, so both are accepted; a value such as 5.0
     * or "5" throws IllegalStateException.
     */
    private fun integer(j: JSONObject, key: String): Long = when (val value = j.get(key)) {
        is Int -> value.toLong()
        is Long -> value
        else -> throw IllegalStateException("Invalid metadata")
    }

    /**
     * Missing or JSON-null keys give null; text longer than 2000 characters fails require with
     * IllegalArgumentException.
     */
    private fun text(j: JSONObject, key: String): String? = j.takeIf { it.has(key) && !it.isNull(key) }?.getString(key)?.also { require(it.length <= 2000) }

    fun decode(j: JSONObject): OfferCaptureRecord {
        val token = integer(j, "token")
        val pkg = j.getString("pkg")
        // Read as Long first so that an out-of-range value such as 3000000000 fails require
        // instead of wrapping in toInt.
        val window = integer(j, "window").also { require(it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) }.toInt()
    // Content is optional; inside it the five distances, times and fare are required.
    val contentJson = j.optJSONObject("content")
    val content = contentJson?.let {
            OfferCaptureContent(
                fare = it.getDouble("fare"),
                pickupKm = it.getDouble("pickupKm"),
                pickupMin = it.getDouble("pickupMin"),
                rideKm = it.getDouble("rideKm"),
                rideMin = it.getDouble("rideMin"),
                pickupAddress = text(it, "pickupAddress"),
                destinationAddress = text(it, "destinationAddress"),
                paymentMethod = text(it, "paymentMethod"),
                passengerRating = it.takeIf { c -> !c.isNull("passengerRating") }?.getDouble("passengerRating"),
                passengerTrips = it.takeIf { c -> !c.isNull("passengerTrips") }?.getInt("passengerTrips"),
                stops = it.takeIf { c -> !c.isNull("stops") }?.getInt("stops")
            )
        }
        // Kept only when it matches this record, e.g. pkg "a" with token 7 needs exactly "a:7";
        // anything else becomes null.
        val decisionId = text(j, "decisionId")?.takeIf { it == "$pkg:$token" }
        // Kept only when it is exactly 64 lowercase hex characters.
        val captureId = text(j, "captureId")?.takeIf { Regex("[a-f0-9]{64}").matches(it) }
        // The remaining required fields throw if missing, so a partial row fails to decode.
        return OfferCaptureRecord(
            token,
            j.getString("scope"),
            pkg,
            j.getString("session"),
            integer(j, "generation"),
            window,
            integer(j, "at"),
            integer(j, "elapsed"),
            text(j, "key"),
            j.getString("uri"),
            content,
            captureId,
            decisionId
        )
    }
}
