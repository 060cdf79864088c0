// Stand-in for MapLibre's MapSnapshotter (see org/maplibre/android/MapLibreStandIn.kt): the snapshot is an empty
// bitmap of the asked size over the asked region, with Web Mercator pixel <-> coordinate conversion.
package org.maplibre.android.snapshotter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import org.maplibre.android.camera.Mercator
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

class MapSnapshot internal constructor(val bitmap: Bitmap?, private val region: LatLngBounds) {
    private val west = Mercator.x(region.longitudeWest)
    private val east = Mercator.x(region.longitudeEast)
    private val north = Mercator.y(region.latitudeNorth)
    private val south = Mercator.y(region.latitudeSouth)
    private val width get() = bitmap?.width ?: 1
    private val height get() = bitmap?.height ?: 1

    fun pixelForLatLng(point: LatLng) = PointF(((Mercator.x(point.longitude) - west) / (east - west) * width).toFloat(),
        ((Mercator.y(point.latitude) - north) / (south - north) * height).toFloat())
    fun latLngForPixel(point: PointF) = LatLng(Mercator.latitude(north + point.y / height * (south - north)),
        Mercator.longitude(west + point.x / width * (east - west)))
}

class MapSnapshotter(context: Context, private val options: Options) {
    class Options(val width: Int, val height: Int) {
        internal var region: LatLngBounds? = null
        /**
         * Pixel ratio, logo and style are ignored here, while MapLibre applies them to the
         * rendered image.
         */
        fun withPixelRatio(pixelRatio: Float): Options = this
        fun withLogo(logo: Boolean): Options = this
        fun withRegion(region: LatLngBounds): Options = apply { this.region = region }
        fun withStyle(uri: String): Options = this
    }
    fun interface SnapshotReadyCallback { fun onSnapshotReady(snapshot: MapSnapshot) }
    fun interface ErrorHandler { fun onError(error: String) }

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var cancelled = false

    fun start(callback: SnapshotReadyCallback, errorHandler: ErrorHandler? = null) {
        main.post {
            if (cancelled) return@post
            val region = options.region ?: return@post errorHandler?.onError("No region") ?: Unit
            // The snapshot is a plain white bitmap with no map on it, where MapLibre renders the
            // style's tiles.
            val bitmap = Bitmap.createBitmap(options.width, options.height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            callback.onSnapshotReady(MapSnapshot(bitmap, region))
        }
    }
    fun cancel() { cancelled = true }
}
