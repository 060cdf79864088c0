/*
 * Draws one tinted circle per zone of the owning map view at the zone's projected screen position,
 * with the zone's 1-based rank in the middle. Opacity and size grow with the zone's intensity
 * among all values, which are offeredPerKm or counts depending on owner.valueMode. The view reads
 * map, zones, paint and mode straight from the owner and draws nothing until the owner has a map.
 */
package br.com.calvizo.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import org.maplibre.android.geometry.LatLng

internal class ZonesLayerViewR346(
    context: Context,
    private val owner: ZonesMapViewR346
) : View(context) {
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val mapLibreMap = owner.map ?: return
        val values = owner.zones.map { if (owner.valueMode) it.offeredPerKm else it.count.toDouble() }
        owner.zones.forEachIndexed { index, zone ->
            val (latitude, longitude) = ZonesRulesR346.center(zone.cell)
            val point = mapLibreMap.projection.toScreenLocation(LatLng(latitude, longitude))
            val strength = ZonesRulesR346.intensity(values[index], values)
            // For strength 0.5, alpha is 70 + 77.5, which is 147 after toInt, and the radius is 22
            // dp.
            owner.paint.color = Color.argb((70 + 155 * strength).toInt(), 0, 138, 100)
            canvas.drawCircle(point.x, point.y, (14 + 16 * strength) * resources.displayMetrics.density, owner.paint)
            owner.paint.color = Color.WHITE
            owner.paint.textAlign = Paint.Align.CENTER
            owner.paint.textSize = 13 * resources.displayMetrics.scaledDensity
            // Moving the baseline down by a third of the text size roughly centres the digits on
            // the circle.
            canvas.drawText((index + 1).toString(), point.x, point.y + owner.paint.textSize / 3, owner.paint)
        }
    }
}
