/*
 * Paints zone rectangles, count badges, truncated labels, a scale bar and the tile attribution
 * onto a map canvas. The caller supplies pixel, which projects latitude and longitude to canvas
 * points, and metersPerPixel for the scale bar. textScale multiplies every size, offset and stroke
 * width. One Paint is reused for everything, so each step sets its style, color, alpha, text size
 * and alignment before drawing. Colors switch between a light and a dark palette.
 */
package br.com.calvizo.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.max
import kotlin.math.min

object ZonesMapOverlayR363 {
    const val ATTRIBUTION =
        "OpenFreeMap · © OpenMapTiles · © OpenStreetMap"

    fun draw(
        canvas: Canvas,
        report: ZonesReportR363.Report,
        dark: Boolean,
        pixel: (Double, Double) -> PointF,
        metersPerPixel: Double,
        textScale: Float = 1f,
        font: Typeface = Typeface.DEFAULT,
    ) {
        val ink = if (dark) Color.WHITE else Color.rgb(20, 35, 46)
        val paper = if (dark) Color.rgb(24, 34, 41) else Color.WHITE
        val accent = if (dark) Color.rgb(85, 226, 175) else Color.rgb(0, 120, 83)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(font, Typeface.BOLD)
        }
        report.mapAreas.forEach { zone ->
            val northWest = pixel(zone.north, zone.west)
            val southEast = pixel(zone.south, zone.east)
            val rect = RectF(min(northWest.x, southEast.x), min(northWest.y, southEast.y),
                max(northWest.x, southEast.x), max(northWest.y, southEast.y))
            val selected = report.selectedAreas.any { it.id == zone.id }
            paint.style = Paint.Style.FILL
            paint.color = accent
            // A zone is selected when its id appears in selectedAreas. A selected zone gets a
            // stronger translucent fill, 45 rather than 22 out of 255, and a thicker outline.
            paint.alpha = if (selected) 45 else 22
            canvas.drawRect(rect, paint)
            // Restores full opacity so the outline drawn next is opaque.
            paint.alpha = 255
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = (if (selected) 2.5f else 1.2f) * textScale
            canvas.drawRect(rect, paint)
            paint.style = Paint.Style.FILL
            val center = pixel(zone.latitude, zone.longitude)
            paint.color = paper
            canvas.drawCircle(center.x, center.y, 15f * textScale, paint)
            paint.color = accent
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f * textScale
            canvas.drawCircle(center.x, center.y, 15f * textScale, paint)
            paint.style = Paint.Style.FILL
            paint.textSize = 15f * textScale
            paint.textAlign = Paint.Align.CENTER
            // Ids listed in mapUnknownCountIds show "?". A zone with no entry in mapCounts shows
            // 0.
            val countLabel = if (zone.id in report.mapUnknownCountIds)
                "?" else (report.mapCounts[zone.id] ?: 0).toString()
            canvas.drawText(countLabel, center.x, center.y + 5 * textScale,
                paint)
            var label = zone.label
            paint.textSize = 11f * textScale
            // Removes one character at a time until the label fits within 120 scaled pixels or is
            // a single character.
            while (label.length > 1 && paint.measureText(label) > 120f * textScale)
                label = label.dropLast(1)
            // Drops one more character to make room for the ellipsis. For example, a label cut
            // down to "Centro Hist" becomes "Centro His…".
            if (label != zone.label) label = label.dropLast(1) + "…"
            // The label's rounded background is 5 scaled pixels wider than the text on each side.
            // It spans 20 to 38 below the badge center, and the text baseline at 33 sits inside
            // it.
            val width = paint.measureText(label) + 10f * textScale
            paint.color = paper
            canvas.drawRoundRect(center.x - width / 2f,
                center.y + 20f * textScale, center.x + width / 2f,
                center.y + 38f * textScale, 3f * textScale, 3f * textScale,
                paint)
            paint.color = ink
            canvas.drawText(label, center.x, center.y + 33f * textScale,
                paint)
        }
        // The bar is sized against 23% of the canvas width; on a 1000 px canvas that is 230 px. If
        // scaleBar returns null, no bar is drawn.
        ZonesAutoScaleR363.scaleBar(metersPerPixel,
            canvas.width * 0.23)?.let { scale ->
            val left = 12f * textScale
            val y = canvas.height - 29f * textScale
            val end = left + scale.pixels.toFloat()
            paint.color = paper
            canvas.drawRoundRect(left - 5f * textScale,
                y - 21f * textScale, end + 6f * textScale,
                y + 6f * textScale, 3f * textScale, 3f * textScale, paint)
            paint.color = ink
            paint.strokeWidth = 2f * textScale
            canvas.drawLine(left, y, end, y, paint)
            canvas.drawLine(left, y - 4f * textScale, left,
                y + 3f * textScale, paint)
            canvas.drawLine(end, y - 4f * textScale, end,
                y + 3f * textScale, paint)
            // The label is left-aligned with the bar's start and drawn 7 scaled pixels above the
            // line.
            paint.textAlign = Paint.Align.LEFT
            paint.textSize = 11f * textScale
            canvas.drawText(scale.label, left, y - 7f * textScale, paint)
        }
        // The attribution is drawn last so it stays on top. It is right-aligned 5 scaled pixels
        // from the right edge, on a strip 17 scaled pixels high and as wide as the text plus 12.
        paint.textSize = 9f * textScale
        paint.textAlign = Paint.Align.RIGHT
        val width = paint.measureText(ATTRIBUTION) + 12f * textScale
        paint.color = paper
        canvas.drawRect(canvas.width - width,
            canvas.height - 17f * textScale, canvas.width.toFloat(),
            canvas.height.toFloat(), paint)
        paint.color = ink
        canvas.drawText(ATTRIBUTION, canvas.width - 5f * textScale,
            canvas.height - 5f * textScale, paint)
    }
}
