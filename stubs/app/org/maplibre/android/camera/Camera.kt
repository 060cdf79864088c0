// Stand-in for MapLibre's camera classes (see org/maplibre/android/MapLibreStandIn.kt): a position and the updates
// the app asks for, applied by the stand-in map.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

class CameraPosition internal constructor(@JvmField val target: LatLng?, @JvmField val zoom: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0
        fun target(target: LatLng?): Builder = apply { this.target = target }
        fun zoom(zoom: Double): Builder = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }
}

class CameraUpdate internal constructor(internal val apply: (CameraPosition, Int, Int) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate { _, _, _ -> CameraPosition(latLng, zoom) }
    @JvmStatic
    fun zoomIn() = CameraUpdate { current, _, _ -> CameraPosition(current.target, current.zoom + 1) }
    @JvmStatic
    fun zoomOut() = CameraUpdate { current, _, _ -> CameraPosition(current.target, (current.zoom - 1).coerceAtLeast(0.0)) }
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { _, width, height ->
        // The largest zoom at which the bounds fit inside the view less its padding.
        val spanX = Mercator.x(bounds.longitudeEast) - Mercator.x(bounds.longitudeWest)
        val spanY = Mercator.y(bounds.latitudeSouth) - Mercator.y(bounds.latitudeNorth)
        val fit = minOf((width - 2 * padding).coerceAtLeast(1) / spanX.coerceAtLeast(1e-9), (height - 2 * padding).coerceAtLeast(1) / spanY.coerceAtLeast(1e-9))
        CameraPosition(bounds.center, (Math.log(fit / 512.0) / Math.log(2.0)).coerceIn(0.0, 20.0))
    }
}

/** Web Mercator in world units of 0..1 (x from west, y from north). */
object Mercator {
    fun x(longitude: Double) = (longitude + 180.0) / 360.0
    fun y(latitude: Double): Double {
        val sin = Math.sin(Math.toRadians(latitude.coerceIn(-85.05, 85.05)))
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)
    }
    fun longitude(x: Double) = x * 360.0 - 180.0
    fun latitude(y: Double) = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))))
}
