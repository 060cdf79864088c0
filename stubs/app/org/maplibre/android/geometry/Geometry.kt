// Stand-in for MapLibre's LatLng and LatLngBounds (see org/maplibre/android/MapLibreStandIn.kt).
package org.maplibre.android.geometry

data class LatLng(var latitude: Double = 0.0, var longitude: Double = 0.0)

class LatLngBounds private constructor(
    val latitudeNorth: Double, val longitudeEast: Double, val latitudeSouth: Double, val longitudeWest: Double,
) {
    val center: LatLng get() = LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2)

    class Builder {
        private val points = ArrayList<LatLng>()
        fun include(point: LatLng): Builder = apply { points += point }
        fun build(): LatLngBounds {
            // Fewer than two points throw IllegalArgumentException here, where MapLibre throws its
            // InvalidLatLngBoundsException.
            require(points.size >= 2) { "Cannot create a LatLngBounds from less than two points" }
            return from(points.maxOf { it.latitude }, points.maxOf { it.longitude }, points.minOf { it.latitude }, points.minOf { it.longitude })
        }
    }

    companion object {
        @JvmStatic
        fun from(latNorth: Double, lonEast: Double, latSouth: Double, lonWest: Double) = LatLngBounds(latNorth, lonEast, latSouth, lonWest)
    }
}
