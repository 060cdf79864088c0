// Stand-in for MapLibre's MapView and MapLibreMap (see org/maplibre/android/MapLibreStandIn.kt): an empty view whose
// map keeps a camera, projects with Web Mercator (512 px tiles), calls the app's listeners and loads no tiles.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.widget.FrameLayout
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.camera.Mercator
import org.maplibre.android.geometry.LatLng

class MapLibreMapOptions {
    /**
     * The flag is ignored here. In MapLibre it draws the map on a TextureView instead of a
     * GLSurfaceView.
     */
    fun textureMode(textureMode: Boolean): MapLibreMapOptions = this
}

class UiSettings {
    var isLogoEnabled = true
    var isAttributionEnabled = true
}

class Projection internal constructor(private val map: MapLibreMap) {
    private fun scale() = 512.0 * Math.pow(2.0, map.cameraPosition.zoom)
    fun toScreenLocation(point: LatLng): PointF {
        val target = map.cameraPosition.target ?: LatLng()
        val scale = scale()
        return PointF((map.view.width / 2.0 + (Mercator.x(point.longitude) - Mercator.x(target.longitude)) * scale).toFloat(),
            (map.view.height / 2.0 + (Mercator.y(point.latitude) - Mercator.y(target.latitude)) * scale).toFloat())
    }
    fun fromScreenLocation(point: PointF): LatLng {
        val target = map.cameraPosition.target ?: LatLng()
        val scale = scale()
        return LatLng(Mercator.latitude(Mercator.y(target.latitude) + (point.y - map.view.height / 2.0) / scale),
            Mercator.longitude(Mercator.x(target.longitude) + (point.x - map.view.width / 2.0) / scale))
    }
    fun getMetersPerPixelAtLatitude(latitude: Double): Double =
        Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * 6_378_137.0 / scale()
}

class Style internal constructor(val uri: String)

class MapLibreMap internal constructor(internal val view: MapView) {
    fun interface OnCameraMoveListener { fun onCameraMove() }
    fun interface OnCameraIdleListener { fun onCameraIdle() }
    fun interface OnMapClickListener { fun onMapClick(point: LatLng): Boolean }
    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)
        companion object {
            const val REASON_API_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 2
            const val REASON_API_ANIMATION = 3
        }
    }
    fun interface OnStyleLoaded { fun onStyleLoaded(style: Style) }

    val uiSettings = UiSettings()
    val projection = Projection(this)
    private val moves = ArrayList<OnCameraMoveListener>()
    private val idles = ArrayList<OnCameraIdleListener>()
    private val starts = ArrayList<OnCameraMoveStartedListener>()
    private val clicks = ArrayList<OnMapClickListener>()
    private var position = CameraPosition.Builder().build()

    var cameraPosition: CameraPosition
        get() = position
        set(value) { move(value, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) }

    private fun move(value: CameraPosition, reason: Int) {
        starts.toList().forEach { it.onCameraMoveStarted(reason) }
        position = value
        moves.toList().forEach { it.onCameraMove() }
        idles.toList().forEach { it.onCameraIdle() }
    }

    fun moveCamera(update: CameraUpdate) = move(update.apply(position, view.width, view.height), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)
    /**
     * MapLibre animates over time, but here the camera jumps at once, and the started, move and
     * idle listeners all run inside this call.
     */
    fun animateCamera(update: CameraUpdate) = move(update.apply(position, view.width, view.height), OnCameraMoveStartedListener.REASON_API_ANIMATION)
    fun addOnCameraMoveListener(listener: OnCameraMoveListener) { moves += listener }
    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { idles += listener }
    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) { starts += listener }
    fun addOnMapClickListener(listener: OnMapClickListener) { clicks += listener }

    /** No tiles are fetched: the style counts as loaded at once, and the empty frame as fully rendered. */
    fun setStyle(uri: String, loaded: OnStyleLoaded) {
        view.post {
            loaded.onStyleLoaded(Style(uri))
            view.rendered()
        }
    }
}

class MapView @JvmOverloads constructor(context: Context, options: MapLibreMapOptions? = null) : FrameLayout(context) {
    fun interface OnDidFailLoadingMapListener { fun onDidFailLoadingMap(message: String) }
    fun interface OnDidFinishRenderingMapListener { fun onDidFinishRenderingMap(fully: Boolean) }
    fun interface OnMapReadyCallback { fun onMapReady(map: MapLibreMap) }

    private val map = MapLibreMap(this)
    private val rendering = ArrayList<OnDidFinishRenderingMapListener>()
    private var destroyed = false

    /**
     * These lifecycle calls do nothing here, unlike MapLibre's, which start, pause and release the
     * renderer. Only onDestroy keeps state, to silence later callbacks.
     */
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() { destroyed = true }
    /**
     * The listener is dropped, so a load failure is never reported.
     */
    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) {}
    fun addOnDidFinishRenderingMapListener(listener: OnDidFinishRenderingMapListener) { rendering += listener }
    fun getMapAsync(callback: OnMapReadyCallback) { post { if (!destroyed) callback.onMapReady(map) } }
    internal fun rendered() { if (!destroyed) rendering.toList().forEach { it.onDidFinishRenderingMap(true) } }
}
