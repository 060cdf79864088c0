/*
 * Wraps a MapLibre MapView under a ZonesLayerViewR346 overlay that draws the zone circles. Flags
 * named started, resumed and closed keep the MapView start, resume, pause, stop and destroy calls
 * paired. Once the map is ready it opens at a fixed wide camera, redraws the overlay on camera
 * moves, and requests the style only while resumed. loaded reports true after the style loads and
 * false on a load failure. The camera recentres on the first zone at zoom 11 only once, either on
 * update with a ready map or after the style finishes loading.
 */
package br.com.calvizo.app

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.widget.FrameLayout
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

internal class ZonesMapViewR346(context: Context, private val loaded: (Boolean) -> Unit) : FrameLayout(context) {
    private val mapView = MapView(context)
    var map: MapLibreMap? = null
    var zones: List<ZonesRulesR346.Zone> = emptyList()
    var valueMode = false
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val layer = ZonesLayerViewR346(context, this)
    /**
     * Set after the first recentre, so later updates leave the camera where the user put it.
     */
    private var centered = false
    /**
     * Blocks a second style request; cleared on failure, or when a load finishes while paused, so
     * the next resume asks again.
     */
    private var styleRequested = false
    private var resumed = false
    private var started = false
    private var closed = false

    init {
        MapLibre.getInstance(context)
        setBackgroundColor(Color.rgb(245, 248, 246))
        // Passing null means no saved MapView state is restored.
        mapView.onCreate(null)
        addView(mapView, LayoutParams(-1, -1))
        addView(layer, LayoutParams(-1, -1))
        layer.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        contentDescription = "OpenFreeMap"
        // Clearing the flag lets loadIfVisible retry on the next resume.
        mapView.addOnDidFailLoadingMapListener { if (!closed) { styleRequested = false; loaded(false) } }
        mapView.getMapAsync { mapLibreMap ->
            if (closed) return@getMapAsync
            map = mapLibreMap
            mapLibreMap.addOnCameraMoveListener { layer.invalidate() }
            mapLibreMap.addOnCameraIdleListener { layer.invalidate() }
            mapLibreMap.cameraPosition = CameraPosition.Builder()
                .target(LatLng(-14.2350, -51.9253))
                .zoom(3.0)
                .build()
            loadIfVisible()
        }
        // The view runs from construction on, so a hidden host has to call pause.
        resume()
    }

    fun update(rows: List<ZonesRulesR346.Zone>, byValue: Boolean) {
        zones = rows
        valueMode = byValue
        center()
        layer.invalidate()
    }

    fun resume() {
        if (closed) return
        // onStart must come before onResume; pause undoes them in reverse order.
        if (!started) { mapView.onStart(); started = true }
        if (!resumed) { mapView.onResume(); resumed = true }
        loadIfVisible()
    }

    fun pause() {
        if (closed) return
        if (resumed) { resumed = false; mapView.onPause() }
        if (started) { started = false; mapView.onStop() }
    }

    fun close() {
        if (closed) return
        // Pausing first gives the MapView onPause and onStop before onDestroy.
        pause()
        closed = true
        mapView.onDestroy()
        map = null
    }

    private fun center() {
        val mapLibreMap = map ?: return
        // With no zones yet, centred stays false, so a later update with rows can still recentre.
        if (centered || zones.isEmpty()) return
        val (latitude, longitude) = ZonesRulesR346.center(zones.first().cell)
        mapLibreMap.cameraPosition = CameraPosition.Builder()
            .target(LatLng(latitude, longitude))
            .zoom(11.0)
            .build()
        centered = true
    }

    private fun loadIfVisible() {
        // Requests the style only when the map is ready and the view is resumed, and again only if
        // an earlier load failed or finished while paused.
        if (map == null || closed || !resumed || styleRequested) return
        styleRequested = true
        map?.setStyle("https://tiles.openfreemap.org/styles/liberty") { if (!closed && resumed) { loaded(true); center(); layer.invalidate() } else if (!closed) styleRequested = false }
    }
}
