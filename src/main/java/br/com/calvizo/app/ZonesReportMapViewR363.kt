/*
 * Stacks a MapLibre map and a transparent overlay view that draws the report's zones through the
 * map's projection with ZonesMapOverlayR363. update stores the report and night flag, then
 * loadStyle picks a light or dark style and fit moves the camera to bounds from
 * ZonesAutoScaleR363. Both steps wait until the map exists and the view is resumed, and fit also
 * waits for a loaded style. The owner drives the MapView lifecycle through resume, pause and
 * close, and close is final. Taps select the smallest area containing the point and pass its id to
 * onSelected.
 */
package br.com.calvizo.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.res.ResourcesCompat
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView

class ZonesReportMapViewR363(
    context: Context,
    private val onLoaded: (Boolean) -> Unit,
    private val onSelected: (String) -> Unit
) : FrameLayout(context) {
    private val mapView: MapView
    private val overlay: View
    private val font: Typeface
    private var map: MapLibreMap? = null
    private var report: ZonesReportR363.Report? = null
    private var dark = false
    private var started = false
    private var resumed = false
    private var closed = false
    /**
     * Dark flag of the last requested style; null means none is pending, so the next loadStyle
     * call requests one again.
     */
    private var styleDark: Boolean? = null
    /**
     * True while the camera must be refitted; set for new areas or a size change, cleared only
     * after a camera move.
     */
    private var fitting = true
    /**
     * True once the current style has finished loading; gates drawing, fitting and onLoaded(true).
     */
    private var ready = false

    init {
        MapLibre.getInstance(context)
        mapView = MapView(context, MapLibreMapOptions().textureMode(true))
        // Falls back to the default typeface if loading the font throws or yields null.
        font = (runCatching { ResourcesCompat.getFont(context, R.font.inter_variable) }.getOrNull() ?: Typeface.DEFAULT)
        overlay = object : View(context) {
            override fun onDraw(canvas: Canvas) {
                val current = map ?: return
                val data = report ?: return
                if (!ready) return
                ZonesMapOverlayR363.draw(
                    canvas,
                    data,
                    dark,
                    { latitude, longitude ->
                        current.projection.toScreenLocation(LatLng(latitude, longitude))
                    },
                    current.projection.getMetersPerPixelAtLatitude(
                        current.cameraPosition.target?.latitude ?: 0.0
                    ),
                    resources.displayMetrics.density,
                    font
                )
            }
        }
        // No saved state is restored.
        mapView.onCreate(null)
        addView(mapView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(overlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The overlay is skipped by accessibility services; the container's contentDescription,
        // set in update, describes the map instead.
        overlay.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        mapView.addOnDidFailLoadingMapListener {
            // A style that failed to load is requested again on the next resume or update.
            if (!ready) styleDark = null
            if (!closed && resumed) onLoaded(false)
        }
        // Success is reported only for a full render with a ready style, while resumed and not
        // closed.
        mapView.addOnDidFinishRenderingMapListener { fully ->
            if (fully && !closed && resumed && ready) onLoaded(true)
        }
        mapView.getMapAsync { loaded ->
            if (closed) return@getMapAsync
            map = loaded
            loaded.uiSettings.isLogoEnabled = false
            loaded.uiSettings.isAttributionEnabled = true
            // Both move and idle redraw the overlay so the zones track panning and zooming.
            loaded.addOnCameraMoveListener { overlay.invalidate() }
            loaded.addOnCameraIdleListener { overlay.invalidate() }
            loaded.addOnMapClickListener { point -> selectAreaAt(point) }
            loadStyle()
        }
    }

    // Selects the smallest area that contains the tapped point.
    private fun selectAreaAt(point: LatLng): Boolean {
        // Bounds are inclusive; e.g. a 2×2 area and a 1×1 area inside it both contain a tap in the
        // small one, and the 1×1 area wins.
        val area = report?.mapAreas
            ?.filter { value ->
                point.latitude in value.south..value.north &&
                    point.longitude in value.west..value.east
            }
            ?.minByOrNull { value ->
                (value.north - value.south) * (value.east - value.west)
            }
        // Returning false leaves the click unconsumed when nothing is hit or the view is paused.
        if (area == null || !resumed) return false
        onSelected(area.id)
        return true
    }

    fun update(value: ZonesReportR363.Report, night: Boolean) {
        if (closed) return
        // A new report with equal areas keeps the current camera; only a changed area list
        // triggers a refit.
        if (report?.mapAreas != value.mapAreas) fitting = true
        report = value
        dark = night
        contentDescription = "Minhas zonas de atendimento · escala automática · OpenFreeMap · © OpenMapTiles · © OpenStreetMap"
        loadStyle()
        fit()
        overlay.invalidate()
    }

    private fun loadStyle() {
        val current = map ?: return
        // Skips the reload when the wanted style was already requested.
        if (closed || !resumed || styleDark == dark) return
        styleDark = dark
        ready = false
        val requested = dark
        val styleUrl = if (dark) "https://tiles.openfreemap.org/styles/dark"
            else "https://tiles.openfreemap.org/styles/liberty"
        current.setStyle(styleUrl) {
            // A callback from an outdated request is ignored, so a later light/dark change wins;
            // ready stays false until the new style loads.
            if (closed || requested != dark) return@setStyle
            ready = true
            fit()
            overlay.invalidate()
        }
    }

    private fun fit() {
        val current = map ?: return
        val data = report ?: return
        if (closed || !resumed || !ready || !fitting || width <= 0 || height <= 0) return
        // Passes 180 and a height scaled by the view's aspect ratio, e.g. 1080×720 px gives 120; a
        // null result leaves fitting set so a later call retries.
        val visible = ZonesAutoScaleR363.fit(
            data.mapAreas,
            180.0,
            height * 180.0 / width
        ) ?: return
        current.moveCamera(
            CameraUpdateFactory.newLatLngBounds(
                LatLngBounds.from(
                    visible.north,
                    visible.east,
                    visible.south,
                    visible.west
                ),
                0
            )
        )
        // Cleared only after the camera has moved, so skipped fits are retried.
        fitting = false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The fitted bounds depend on the aspect ratio, so any size change forces a refit.
        fitting = true
        fit()
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Keeps scrolling parents from taking map drags until the gesture ends.
            MotionEvent.ACTION_DOWN ->
                parent?.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL ->
                parent?.requestDisallowInterceptTouchEvent(false)
        }
        return super.onInterceptTouchEvent(event)
    }

    /**
     * Safe to call repeatedly; it also retries the style load and fit skipped while paused.
     */
    fun resume() {
        if (closed) return
        if (!started) {
            mapView.onStart()
            started = true
        }
        if (!resumed) {
            mapView.onResume()
            resumed = true
        }
        loadStyle()
        fit()
    }

    fun pause() {
        if (closed) return
        if (resumed) {
            resumed = false
            mapView.onPause()
        }
        if (started) {
            mapView.onStop()
            started = false
        }
    }

    fun close() {
        if (closed) return
        // Runs before closed is set, because pause returns early once closed.
        pause()
        closed = true
        mapView.onDestroy()
        map = null
        report = null
    }
}
