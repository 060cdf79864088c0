package br.com.calvizo.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.res.ResourcesCompat
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.sqrt
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView

/** Native view map for offer zones, drawn with MapLibre over an OpenFreeMap style. */
class ZonesMapViewR360(
    context: Context,
    private val loaded: (Boolean) -> Unit,
    private val selected: (ZonesRulesR346.Cell) -> Unit,
) : FrameLayout(context) {
    /**
     * If the Inter font fails to load, the default typeface is used.
     */
    private val font = runCatching { ResourcesCompat.getFont(context, R.font.inter_variable) }
        .getOrNull() ?: Typeface.DEFAULT
    private val boldFont = Typeface.create(font, Typeface.BOLD)
    private val density get() = resources.displayMetrics.density
    /**
     * Rounds to the nearest pixel; 44 dp at density 2.625 is 115.5, plus 0.5, giving 116.
     */
    private fun dp(value: Int) = (value * density + 0.5f).toInt()

    init {
        MapLibre.getInstance(context)
    }

    /**
     * Texture mode lets the map be clipped to the rounded outline like an ordinary view.
     */
    private val mapView = MapView(context, MapLibreMapOptions().textureMode(true))
    private val markers = FrameLayout(context)
    private val zoom = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val plus = TextView(context)
    private val minus = TextView(context)

    // Translucent halos per zone scaled by order count, plus the device position dot.
    private val heat = object : View(context) {
        // Draws nothing until the style is ready, a map exists and a palette has been set by
        // update.
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            if (!styleReady) return
            val current = map ?: return
            val palette = colors ?: return
            // Forcing the maximum to at least 1 keeps the ratio below from dividing by zero when
            // every count is 0 or the list is empty.
            val maxOrders = zones.maxOfOrNull { it.count }?.coerceAtLeast(1) ?: 1
            if (!orders) zones.forEach { zone ->
                val (lat, lng) = ZonesRulesR346.center(zone.cell)
                val point = current.projection.toScreenLocation(LatLng(lat, lng))
                // The radius grows with the square root of the count share: the busiest zone gets
                // 38 + 33 = 71 dp, and a zone with a quarter of its orders gets 38 + 16.5 = 54.5
                // dp.
                val base = (38f + 33f * sqrt(zone.count.toFloat() / maxOrders)) * density
                // Three nested rings at 100%, 72% and 44% of the radius, each more opaque, stack
                // into a halo that darkens toward the centre.
                listOf(1f to .11f, .72f to .15f, .44f to .22f).forEach { (scale, alpha) ->
                    paint.color = palette.green.copy(alpha).toArgb()
                    canvas.drawCircle(point.x, point.y, base * scale, paint)
                }
            }
            // The device dot is drawn in both modes: a 12 dp faint halo, a 7 dp surface ring and a
            // 5 dp solid core.
            phoneCell?.let { cell ->
                val (lat, lng) = ZonesRulesR346.center(cell)
                val point = current.projection.toScreenLocation(LatLng(lat, lng))
                paint.color = palette.deep.copy(.15f).toArgb(); canvas.drawCircle(point.x, point.y, 12f * density, paint)
                paint.color = palette.surface.toArgb(); canvas.drawCircle(point.x, point.y, 7f * density, paint)
                paint.color = palette.deep.toArgb(); canvas.drawCircle(point.x, point.y, 5f * density, paint)
            }
        }
    }
    /**
     * Maps each zone cell to its marker so positionMarkers can place it; refilled wholesale by
     * rebuildMarkers.
     */
    private val markerViews = mutableMapOf<ZonesRulesR346.Cell, View>()
    private var map: MapLibreMap? = null
    private var zones: List<ZonesRulesR346.Zone> = emptyList()
    private var phoneCell: ZonesRulesR346.Cell? = null
    private var chosen: ZonesRulesR346.Cell? = null
    private var orders = false
    private var english = false
    private var colors: ZonesColorsR360? = null
    /**
     * Dark flag of the last requested style; null until the first request, so any palette triggers
     * a load.
     */
    private var styleDark: Boolean? = null
    /**
     * False from a style request until its callback runs; markers and halos stay hidden meanwhile.
     */
    private var styleReady = false
    /**
     * Set by the first automatic fit, a user gesture or a zoom tap, after which fitInitialBounds
     * never moves the camera again.
     */
    private var centered = false
    private var started = false
    private var resumed = false
    private var closed = false
    /**
     * A latch so a finished render reports loaded(true) once per style load.
     */
    private var rendered = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        clipChildren = true
        clipToPadding = true
        // clipToOutline uses the rounded background set in update, so the map and overlays are
        // clipped to its corners.
        clipToOutline = true
        mapView.onCreate(null)
        addView(mapView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(heat, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(markers, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        heat.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        markers.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // Keep scrolling parents from taking over map gestures.
        mapView.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                // Claimed on touch down and released on up or cancel, so a pan inside the map is
                // not stolen as a scroll.
                MotionEvent.ACTION_DOWN -> parent?.requestDisallowInterceptTouchEvent(true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
            }
            // Returning false leaves the event for the MapView's own gesture handling.
            false
        }
        listOf(plus, minus).forEachIndexed { index, view ->
            view.text = if (index == 0) "+" else "\u2212"; view.typeface = font; view.textSize = 20f
            view.gravity = Gravity.CENTER; view.isClickable = true; view.isFocusable = true
            zoom.addView(view, LinearLayout.LayoutParams(dp(44), dp(44)).also {
                if (index > 0) it.topMargin = dp(2)
            })
            view.setOnClickListener {
                if (!closed && resumed) {
                    // A manual zoom counts as user positioning and blocks later automatic fitting.
                    centered = true; map?.animateCamera(if (index == 0) CameraUpdateFactory.zoomIn() else CameraUpdateFactory.zoomOut())
                }
            }
        }
        addView(zoom, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply {
            rightMargin = dp(10); bottomMargin = dp(30)
        })
        // Failures are reported only while resumed.
        mapView.addOnDidFailLoadingMapListener { if (!closed && resumed) loaded(false) }
        // Only a full render with the current style counts, and rendered keeps it to one report.
        mapView.addOnDidFinishRenderingMapListener { fully -> if (fully && !closed && resumed && styleReady && !rendered) { rendered = true; loaded(true) } }
        mapView.getMapAsync { ready ->
            if (closed) return@getMapAsync
            map = ready; ready.uiSettings.isLogoEnabled = false; ready.uiSettings.isAttributionEnabled = true
            // Only user gestures mark the camera as placed; the view's own moveCamera calls do
            // not.
            ready.addOnCameraMoveStartedListener { reason -> if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) centered = true }
            ready.addOnCameraMoveListener { positionMarkers(); heat.invalidate() }
            ready.addOnCameraIdleListener { positionMarkers(); heat.invalidate() }
            // A fixed wide starting camera, held until fitInitialBounds has zones or a device cell
            // to frame.
            ready.cameraPosition = CameraPosition.Builder().target(LatLng(-14.235, -51.9253)).zoom(3.0).build()
            loadStyleIfVisible()
            updateZoomState()
        }
    }

    fun update(
        rows: List<ZonesRulesR346.Zone>,
        selection: ZonesRulesR346.Cell?,
        showOrders: Boolean,
        en: Boolean,
        palette: ZonesColorsR360,
        deviceCell: ZonesRulesR346.Cell? = null,
    ) {
        if (closed) return
        // List equality compares the zones one by one, so an equal new list with the same flags
        // keeps the existing marker views.
        val markersChanged = zones != rows || chosen != selection || orders != showOrders || english != en || colors != palette
        // A device cell that fails validCell is dropped, so no dot is drawn.
        zones = rows.toList(); chosen = selection; orders = showOrders; english = en; colors = palette; phoneCell = deviceCell?.takeIf(ZonesRulesR346::validCell)
        background = rounded(palette.surface.toArgb(), 20)
        if (markersChanged) rebuildMarkers()
        // Runs after the fields are set, because style loading, fitting and placement all read the
        // new palette and zones.
        styleControls(); loadStyleIfVisible(); fitInitialBounds(); positionMarkers(); heat.invalidate()
    }

    private fun rounded(fill: Int, radius: Int, stroke: Int? = null, width: Int = 1) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE; cornerRadius = dp(radius).toFloat(); setColor(fill)
        if (stroke != null) setStroke(dp(width), stroke)
    }

    private fun circle(fill: Int, stroke: Int, width: Int) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL; setColor(fill); setStroke(dp(width), stroke)
    }

    private fun label(value: String, size: Float, color: Int, bold: Boolean = false) = TextView(context).apply {
        text = value; textSize = size; setTextColor(color); typeface = if (bold) boldFont else font
        gravity = Gravity.CENTER; includeFontPadding = false; isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private fun rebuildMarkers() {
        // The palette is needed for every marker colour, so nothing is built before the first
        // update.
        val palette = colors ?: return; markers.removeAllViews(); markerViews.clear()
        // Counts use English or Brazilian Portuguese grouping, such as 1,234 or 1.234.
        val numberFormat = NumberFormat.getIntegerInstance(if (english) Locale.US else Locale.forLanguageTag("pt-BR"))
        zones.forEachIndexed { index, zone ->
            val current = zone.cell == chosen
            val name = zoneLabelR360(zone, index, english)
            val marker = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; isClickable = true; isFocusable = true; isSelected = current
                contentDescription = if (english) "$name: ${numberFormat.format(zone.count)} orders. Uber ${numberFormat.format(zone.uberCount)}, 99 ${numberFormat.format(zone.ninetyNineCount)}. Select zone." else "$name: ${numberFormat.format(zone.count)} pedidos. Uber ${numberFormat.format(zone.uberCount)}, 99 ${numberFormat.format(zone.ninetyNineCount)}. Selecionar zona."
                setOnClickListener { if (!closed && resumed) selected(zone.cell) }
            }
            marker.addView(label(numberFormat.format(zone.count), 22f, if (current) if (palette.dark) 0xFF063529.toInt() else 0xFFFFFFFF.toInt() else palette.green.toArgb(), true).apply {
                background = circle(if (current) palette.green.toArgb() else palette.surface.toArgb(), if (current) palette.surface.toArgb() else palette.green.toArgb(), if (current) 3 else 2)
                elevation = dp(4).toFloat(); setPadding(dp(3), 0, dp(3), 0)
                // Auto-size shrinks long counts from 22 sp down to 10 sp in steps of 1, so they
                // fit the 47 dp circle.
                setAutoSizeTextTypeUniformWithConfiguration(10, 22, 1, TypedValue.COMPLEX_UNIT_SP)
            }, LinearLayout.LayoutParams(dp(47), dp(47)))
            marker.addView(label(name, 11f, palette.ink.toArgb(), true).apply {
                background = rounded(palette.surface.toArgb(), 6); setPadding(dp(7), dp(3), dp(7), dp(3)); maxWidth = dp(112); elevation = dp(1).toFloat()
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(7) })
            // The per-source split row appears only in orders mode, where the halos are skipped
            // instead.
            if (orders) marker.addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
                addView(label("Uber ${numberFormat.format(zone.uberCount)}", 10f, 0xFFFFFFFF.toInt(), true).apply { background = rounded(0xFF14212A.toInt(), 5); setPadding(dp(4), dp(3), dp(4), dp(3)) })
                addView(label("99 ${numberFormat.format(zone.ninetyNineCount)}", 10f, 0xFF302800.toInt(), true).apply { background = rounded(0xFFFFDE56.toInt(), 5); setPadding(dp(4), dp(3), dp(4), dp(3)) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(3) })
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(5) })
            // The fixed 112 dp width matches the offsets used in positionMarkers.
            markers.addView(marker, FrameLayout.LayoutParams(dp(112), ViewGroup.LayoutParams.WRAP_CONTENT))
            markerViews[zone.cell] = marker
        }
        positionMarkers()
    }

    private fun positionMarkers() {
        val current = map ?: return
        markerViews.forEach { (cell, view) ->
            val (lat, lng) = ZonesRulesR346.center(cell); val point = current.projection.toScreenLocation(LatLng(lat, lng))
            // Shifting by half the 112 dp width and half the 47 dp bubble centres the count bubble
            // on the zone, with the name label hanging below.
            view.translationX = point.x - dp(112) / 2f; view.translationY = point.y - dp(47) / 2f
            // Markers are hidden until the style is ready, and when more than 112 dp past an edge;
            // at density 3, a 1080 px wide view hides x beyond 1416 px.
            view.visibility = if (!styleReady || point.x < -dp(112) || point.x > width + dp(112) || point.y < -dp(112) || point.y > height + dp(112)) View.INVISIBLE else View.VISIBLE
        }
    }

    private fun styleControls() {
        val palette = colors ?: return
        listOf(plus, minus).forEach {
            it.setTextColor(palette.muted.toArgb()); it.background = rounded(palette.surface.toArgb(), 10, palette.line.toArgb()); it.elevation = dp(2).toFloat()
        }
        plus.contentDescription = if (english) "Zoom in" else "Aproximar mapa"; minus.contentDescription = if (english) "Zoom out" else "Afastar mapa"
        contentDescription = if (english) "Observed offers map · OpenFreeMap" else "Mapa de ofertas observadas · OpenFreeMap"; updateZoomState()
    }

    private fun updateZoomState() {
        // The buttons work only while running with a map; the click handler checks the same closed
        // and resumed state again.
        val enabled = !closed && resumed && map != null; plus.isEnabled = enabled; minus.isEnabled = enabled
    }

    private fun loadStyleIfVisible() {
        val current = map ?: return; val palette = colors ?: return
        // A repeat with the same dark flag returns early, so the style reloads only when the theme
        // flips; while paused, styleDark is left alone so resume can load it.
        if (closed || !resumed || styleDark == palette.dark) return
        // Resetting the flags hides markers until the new style is in, and re-arms the loaded
        // report.
        styleDark = palette.dark; styleReady = false; rendered = false; positionMarkers()
        val dark = palette.dark
        current.setStyle(if (dark) "https://tiles.openfreemap.org/styles/dark" else "https://tiles.openfreemap.org/styles/liberty") {
            // The styleDark check drops a callback from a style that a later theme flip has
            // replaced.
            if (!closed && styleDark == dark) { styleReady = true; fitInitialBounds(); positionMarkers(); heat.invalidate() }
        }
    }

    private fun fitInitialBounds() {
        val current = map ?: return
        // Needs a laid-out view and a loaded style, and fits only once.
        if (closed || !resumed || !styleReady || centered || width == 0 || height == 0) return
        // With no zones, the device cell alone is framed; with neither, the camera stays as it is.
        val cells = zones.map(ZonesRulesR346.Zone::cell).ifEmpty { listOfNotNull(phoneCell) }
        if (cells.isEmpty()) return
        centered = true
        if (cells.size == 1) {
            val (lat, lng) = ZonesRulesR346.center(cells.first())
            current.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 11.75))
        } else {
            // Two or more cells are framed by their bounds with 64 dp of padding; a single cell
            // uses zoom 11.75 instead.
            val bounds = LatLngBounds.Builder(); cells.forEach { ZonesRulesR346.center(it).let { (lat, lng) -> bounds.include(LatLng(lat, lng)) } }
            current.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), dp(64)))
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The first layout gives the nonzero size that fitInitialBounds waits for.
        super.onSizeChanged(w, h, oldw, oldh); fitInitialBounds(); positionMarkers(); heat.invalidate()
    }

    fun resume() {
        if (closed) return; if (!started) { mapView.onStart(); started = true }
        // The render listener will not fire again for a style that already rendered, so a resume
        // after one reports loaded(true) here.
        if (!resumed) { mapView.onResume(); resumed = true }; loadStyleIfVisible(); fitInitialBounds(); positionMarkers(); updateZoomState(); if (styleReady && rendered) loaded(true)
    }

    fun pause() {
        // Disabling zoom here keeps buttons inert while paused.
        if (closed) return; if (resumed) { resumed = false; mapView.onPause() }; if (started) { started = false; mapView.onStop() }; updateZoomState()
    }

    fun close() {
        // After this, every public entry returns early on closed, and the async map callback
        // ignores a late arrival.
        if (closed) return; pause(); closed = true; mapView.onDestroy(); map = null
        markers.removeAllViews(); markerViews.clear(); zones = emptyList(); phoneCell = null
    }
}
